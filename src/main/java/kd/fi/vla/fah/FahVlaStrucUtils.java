/*
 * Operations on ledger models and their data structures: publishing a model (its working rules
 * become the published ones, its ledger table is created in its scheme's store, and it is marked
 * completed with a new active version), checking whether a model's ledger table holds data, and
 * building an entity type from a structure's fields for the formula editor.
 */
package kd.fi.vla.fah;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.dao.vla.FahVLAStrucDao;

public class FahVlaStrucUtils {
    private FahVlaStrucUtils() {
    }

    /** Publishes each model; createTable also creates its ledger table when it is missing. */
    public static void publishVlaModel(List<Long> modelIds, boolean createTable) {
        for (Long modelId : modelIds) {
            FahVLAStrucDao.publishModelRules(modelId);
            if (createTable) {
                createLedgerTable(modelId);
            }
            DB.execute(FAHCommonConstant.FI, "update t_fah_vla_model set flastreleasestatus = ?, factiveversion = factiveversion + 1"
                    + " where fid = ?", new Object[]{TaskStatusEnum.COMPLETED.getCodeStringValue(), modelId});
        }
    }

    private static DynamicObject model(Long modelId) {
        return QueryServiceHelper.queryOne("fah_vla_model", "id,schemeid,regcktable,refstructure.id",
                new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /** The ledger table: id, deleted flag and booked date, then one column per structure field. */
    private static void createLedgerTable(Long modelId) {
        DynamicObject model = model(modelId);
        String table = model == null ? null : model.getString("regcktable");
        if (StringUtils.isBlank(table)) {
            return;
        }
        AbstractDimVlaDataQueryDaoService dao = FahDimVlaDataQueryDaoServiceFactory.getDaoService(model.getLong("schemeid"));
        if (dao.existsTable(table)) {
            return;
        }
        StringBuilder ddl = new StringBuilder("create table ").append(table)
                .append(" (fid bigint, fdeleted_flag_ck varchar(1), fbookeddate timestamp");
        try (DataSet fields = FahVLAStrucDao.queryStrucDataFromId(model.getLong("refstructure.id"), false)) {
            for (Row f : fields) {
                ddl.append(", ").append(f.getString("fnumber")).append(' ').append(columnType(f.getString("ffieldsrctype"), f.getString("fdatatype")));
            }
        }
        dao.execute(ddl.append(')').toString(), null);
    }

    private static String columnType(String srcType, String dataType) {
        if ("2".equals(srcType) || DataValueTypeEnum.Decimal.getCodeString().equals(dataType)) {
            return "decimal(23,10)";
        }
        if (DataValueTypeEnum.String.getCodeString().equals(dataType)) {
            return "varchar(255)";
        }
        if (DataValueTypeEnum.Date.getCodeString().equals(dataType)) {
            return "timestamp";
        }
        return "bigint";
    }

    /** Whether the model's ledger table exists and holds rows. */
    public static boolean checkHasModelDataId(Long modelId) {
        DynamicObject model = model(modelId);
        if (model == null || StringUtils.isBlank(model.getString("regcktable"))) {
            return false;
        }
        AbstractDimVlaDataQueryDaoService dao = FahDimVlaDataQueryDaoServiceFactory.getDaoService(model.getLong("schemeid"));
        if (!dao.existsTable(model.getString("regcktable"))) {
            return false;
        }
        try (DataSet ds = dao.queryDataSet(FahVlaStrucUtils.class.getName(), "select fid from " + model.getString("regcktable"))) {
            return !ds.isEmpty();
        }
    }

    /**
     * An entity type named after the structure with one header field per structure field, keyed
     * by the field's column: base data and assistant data dimensions refer to their entities, the
     * other fields are amounts or texts.
     */
    public static MainEntityType generateMainEntityTypeForStruc(Long strucId, String mateKey) {
        DynamicObject struc = QueryServiceHelper.queryOne("fah_vla_struc", "id,name", new QFilter[]{new QFilter("id", "=", strucId)});
        MainEntityType type = new MainEntityType("fah_vla_struc" + mateKey);
        type.setDisplayName(new LocaleString(struc == null ? type.getName() : struc.getString("name")));
        LongProp pk = new LongProp();
        pk.setName("id");
        type.addProperty(pk);
        try (DataSet ds = DB.queryDataSet(FahVlaStrucUtils.class.getName(), FAHCommonConstant.FI, "select en.fnumber, en.fname,"
                + " en.ffieldsrctype, en.fdatatype, d.fdimdatatype, d.frefbaseprop from t_fah_vla_struc_en en left join t_fah_ck_fulldimdata d"
                + " on d.fid = en.frefsrcfieldid where en.fid = ? order by en.fseq", new Object[]{strucId})) {
            for (Row r : ds) {
                DataValueTypeEnum kind = DataValueTypeEnum.getEnum(r.getString("fdimdatatype"));
                DynamicProperty p;
                if ("1".equals(r.getString("ffieldsrctype")) && kind == DataValueTypeEnum.BaseProp) {
                    BasedataProp b = new BasedataProp();
                    b.setBaseEntityId(r.getString("frefbaseprop"));
                    b.setDisplayName(new LocaleString(r.getString("fname")));
                    p = b;
                } else if ("1".equals(r.getString("ffieldsrctype")) && kind == DataValueTypeEnum.AssistProp) {
                    AssistantProp a = new AssistantProp();
                    a.setBaseEntityId("bos_assistantdata_detail");
                    a.setDisplayName(new LocaleString(r.getString("fname")));
                    p = a;
                } else {
                    p = "2".equals(r.getString("ffieldsrctype")) ? new DecimalProp() : new TextProp();
                    p.setDisplayName(new LocaleString(r.getString("fname")));
                }
                p.setName(r.getString("fnumber"));
                type.addProperty(p);
            }
        }
        return type;
    }
}
