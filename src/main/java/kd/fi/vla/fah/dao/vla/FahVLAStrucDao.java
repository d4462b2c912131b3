/*
 * Reads and writes the ledger model configuration: the fields of a data structure, a model's rules
 * (filter rules type 0, account channel rules type 1, balance rules type 2) in the published table
 * t_fah_vla_model_rule and in the working table t_fah_vla_model_rule_tmp that saving fills, and
 * the publish state of models.
 */
package kd.fi.vla.fah.dao.vla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class FahVLAStrucDao {
    private static final String ALGO = FahVLAStrucDao.class.getName();
    private static final String RULE_COLUMNS = "fentryid, fid, fruletype, fseq, frefsrcfieldid, ftransdirection, fexpression, "
            + "fexpressiondesc, frefcalcruleid, fbanlancename";

    private FahVLAStrucDao() {
    }

    static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /**
     * With published false: true when none of the models is published yet; with published true:
     * true when all of them are.
     */
    public static Boolean checkStrucHasPublish(List<Long> modelIds, boolean published) {
        if (modelIds.isEmpty()) {
            return Boolean.TRUE;
        }
        int count = 0;
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select count(*) cnt from t_fah_vla_model where fid in ("
                + marks(modelIds.size()) + ") and flastreleasestatus = ?", append(modelIds, TaskStatusEnum.COMPLETED.getCodeStringValue()))) {
            for (Row r : ds) {
                count = r.getInteger("cnt");
            }
        }
        return published ? count == modelIds.size() : count == 0;
    }

    private static Object[] append(List<?> values, Object last) {
        List<Object> all = new ArrayList<>(values);
        all.add(last);
        return all.toArray();
    }

    /** The structure's fields in row order; onlyDimensions keeps the dimension fields (source type 1). */
    public static DataSet queryStrucDataFromId(long strucId, boolean onlyDimensions) {
        return DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fentryid, fnumber, fname, ffieldsrctype, frefsrcfieldid, fdatatype"
                + " from t_fah_vla_struc_en where fid = ?" + (onlyDimensions ? " and ffieldsrctype = '1'" : "") + " order by fseq",
                new Object[]{strucId});
    }

    /** The model's rules from the working table (tmp true) or the published table, by type and row. */
    public static DataSet queryVlaModelDataFromId(Long modelId, boolean tmp) {
        return DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select " + RULE_COLUMNS + " from "
                + (tmp ? "t_fah_vla_model_rule_tmp" : "t_fah_vla_model_rule") + " where fid = ? order by fruletype, fseq, ftransdirection",
                new Object[]{modelId});
    }

    /** Replaces the model's working rules by its published ones. */
    public static void writeModelTmpTable(Long modelId) {
        copyRules(modelId, "t_fah_vla_model_rule", "t_fah_vla_model_rule_tmp");
    }

    /** Replaces the model's published rules by its working ones. */
    public static void publishModelRules(Long modelId) {
        copyRules(modelId, "t_fah_vla_model_rule_tmp", "t_fah_vla_model_rule");
    }

    private static void copyRules(Long modelId, String from, String to) {
        DB.execute(FAHCommonConstant.FI, "delete from " + to + " where fid = ?", new Object[]{modelId});
        DB.execute(FAHCommonConstant.FI, "insert into " + to + " (" + RULE_COLUMNS + ") select " + RULE_COLUMNS + " from " + from
                + " where fid = ?", new Object[]{modelId});
    }

    /** The structure's version number; 0 for an unknown structure. */
    public static int queryStrucVersion(Long strucId) {
        int version = 0;
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fversionnum from t_fah_vla_struc where fid = ?",
                new Object[]{strucId})) {
            for (Row r : ds) {
                version = r.getInteger("fversionnum") == null ? 0 : r.getInteger("fversionnum");
            }
        }
        return version;
    }

    /** Replaces the model's working rules by the given rows, each in the order of the rule columns. */
    public static void insertModelTmpTable(List<Object[]> rows, Long modelId) {
        DB.execute(FAHCommonConstant.FI, "delete from t_fah_vla_model_rule_tmp where fid = ?", new Object[]{modelId});
        if (!rows.isEmpty()) {
            DB.executeBatch(FAHCommonConstant.FI, "insert into t_fah_vla_model_rule_tmp (" + RULE_COLUMNS + ") values (" + marks(10) + ")", rows);
        }
    }

    /** The source dimensions of the structure's dimension fields, in row order. */
    public static List<Long> queryStrucSrcDimIds(Long strucId) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = queryStrucDataFromId(strucId, true)) {
            for (Row r : ds) {
                ids.add(r.getLong("frefsrcfieldid"));
            }
        }
        return ids;
    }
}
