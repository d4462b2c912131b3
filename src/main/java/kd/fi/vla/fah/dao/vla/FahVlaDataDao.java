/*
 * Reads what the ledger reports need about a model: its structure's fields with their source
 * dimensions, the fields that can be summarised, the key dimensions behind the model's picked
 * key-dimension rows, and its published balance rules with their expressions.
 */
package kd.fi.vla.fah.dao.vla;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dto.vla.FahVlaStrucMergeField;
import kd.fi.vla.fah.dto.FahVlaStrucFieldModel;

public class FahVlaDataDao {
    private static final String ALGO = FahVlaDataDao.class.getName();

    private FahVlaDataDao() {
    }

    /** The structure's account channel fields (source type 2), which can be summarised. */
    public static List<FahVlaStrucMergeField> queryVlaStrucMergeField(long strucId) {
        List<FahVlaStrucMergeField> fields = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fentryid, fname, fdatatype, ffieldsrctype from t_fah_vla_struc_en"
                + " where fid = ? and ffieldsrctype = '2' order by fseq", new Object[]{strucId})) {
            for (Row r : ds) {
                FahVlaStrucMergeField f = new FahVlaStrucMergeField();
                f.setFieldId(r.getLong("fentryid"));
                f.setFieldName(r.getString("fname"));
                f.setFieldType(r.getString("fdatatype"));
                f.setFieldSrc(r.getString("ffieldsrctype"));
                fields.add(f);
            }
        }
        return fields;
    }

    /** The names of the structure fields with these entry ids, comma-joined in row order. */
    public static String queryVlaStrucName(List<Object> entryIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fname from t_fah_vla_struc_en where fentryid in ("
                + FahVLAStrucDao.marks(entryIds.size()) + ") order by fseq", entryIds.toArray())) {
            for (Row r : ds) {
                names.add(r.getString("fname"));
            }
        }
        return String.join(",", names);
    }

    /** The dimensions (fah_ck_fulldimdata ids) that a model's key-dimension rows point to, in row order. */
    public static List<Long> queryRegionDimInfo(List<Long> pkFieldRowIds) {
        List<Long> ids = new ArrayList<>();
        if (pkFieldRowIds.isEmpty()) {
            return ids;
        }
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fbasedataid from t_fah_vla_model_pkfield where fpkid in ("
                + FahVLAStrucDao.marks(pkFieldRowIds.size()) + ") order by fpkid", pkFieldRowIds.toArray())) {
            for (Row r : ds) {
                ids.add(r.getLong("fbasedataid"));
            }
        }
        return ids;
    }

    /**
     * The fields of the model's structure, keyed by their source dimension (by entry id for a
     * field without one), in row order.
     */
    public static Map<Long, FahVlaStrucFieldModel> queryVlaStrucDimInfo(Long modelId) {
        Map<Long, FahVlaStrucFieldModel> fields = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select en.fentryid, en.fnumber, en.fname, en.fdatatype,"
                + " en.ffieldsrctype, en.frefsrcfieldid, d.fdimdatatype, d.frefbaseprop, d.frefassitprop from t_fah_vla_model m"
                + " inner join t_fah_vla_struc_en en on en.fid = m.frefstructureid"
                + " left join t_fah_ck_fulldimdata d on d.fid = en.frefsrcfieldid where m.fid = ? order by en.fseq", new Object[]{modelId})) {
            for (Row r : ds) {
                FahVlaStrucFieldModel f = new FahVlaStrucFieldModel();
                f.setFentryid(r.getLong("fentryid"));
                f.setFnumber(r.getString("fnumber"));
                f.setFname(r.getString("fname"));
                f.setFdatatype(r.getString("fdatatype"));
                f.setFfieldsrctype(r.getString("ffieldsrctype"));
                f.setFrefsrcfieldid(r.getLong("frefsrcfieldid"));
                f.setDimdatatype(r.getString("fdimdatatype"));
                f.setRefbaseprop(r.getString("frefbaseprop"));
                f.setRefassitprop(r.getLong("frefassitprop"));
                Long key = f.getFrefsrcfieldid() == null || f.getFrefsrcfieldid() == 0L ? f.getFentryid() : f.getFrefsrcfieldid();
                fields.put(key, f);
            }
        }
        return fields;
    }

    /** The model's published balance rules in row order: (query name, expression JSON of the rule's calculation). */
    public static List<Tuple<String, String>> queryCalcDimInfo(Long modelId) {
        List<Tuple<String, String>> rules = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select r.fbanlancename, c.fexpression from t_fah_vla_model_rule r"
                + " inner join t_fah_vla_calrule c on c.fid = r.frefcalcruleid where r.fid = ? and r.fruletype = '2' order by r.fseq",
                new Object[]{modelId})) {
            for (Row r : ds) {
                rules.add(new Tuple<>(r.getString("fbanlancename"), r.getString("fexpression")));
            }
        }
        return rules;
    }
}
