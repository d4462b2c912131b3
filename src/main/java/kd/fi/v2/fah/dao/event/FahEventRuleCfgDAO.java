/*
 * Reads the configurations of the dynamic extract fields (fah_dyn_extfld_cfg), and reads and
 * writes the state of event rules (fah_evt_gen_rule): which are preset, enabled or referred to by
 * accounting rules, their numbers, switching them on and off, and deleting them; and the business
 * dimension groups of event lines.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FahEventRuleCfgDAO {

    private FahEventRuleCfgDAO() {
    }

    /** Whether another configuration (not the one with this id) has the same source page and field number. */
    public static boolean isExistsSameDynExtFldCfg(Long id, Object sourcePage, String number) {
        return QueryServiceHelper.exists("fah_dyn_extfld_cfg", new QFilter[]{new QFilter("sourcepage", "=", sourcePage),
            new QFilter("number", "=", number), new QFilter("id", "!=", id == null ? 0L : id)});
    }

    private static final String EVENT_RULE = "fah_evt_gen_rule";

    private static List<Object> ids(String entity, String select, Collection<?> ids, QFilter filter) {
        List<Object> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        QFilter f = new QFilter("id", "in", ids);
        for (DynamicObject row : QueryServiceHelper.query(entity, select, new QFilter[]{f, filter}, "id")) {
            if (!result.contains(row.get(select))) {
                result.add(row.get(select));
            }
        }
        return result;
    }

    /** The rules among these whose preset flag is the given one ("1" preset). */
    public static List<Object> getSystemPKs(Collection<?> ids, String isSystem) {
        return ids(EVENT_RULE, "id", ids, new QFilter("issystem", "=", isSystem));
    }

    /** The rules among these whose enable flag is the given one ("1" enabled, "0" disabled). */
    public static List<Object> getUpdateablePKs(Collection<?> ids, String enable) {
        return ids(EVENT_RULE, "id", ids, new QFilter("enable", "=", enable));
    }

    /** The rules among these that accounting rules refer to. */
    public static List<Object> getReferredPKs(Collection<?> ids) {
        List<Object> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("fah_acctrule", "eventrule.id ruleid",
                new QFilter("eventrule", "in", ids).toArray(), "eventrule")) {
            if (!result.contains(row.getLong("ruleid"))) {
                result.add(row.getLong("ruleid"));
            }
        }
        return result;
    }

    /** The numbers of the rules, in id order. */
    public static List<String> getModelNumberById(Collection<?> ids) {
        List<String> numbers = new ArrayList<>();
        for (Object number : ids(EVENT_RULE, "number", ids, null)) {
            numbers.add((String) number);
        }
        return numbers;
    }

    /** Sets the enable flag ("1" or "0") of the rules. */
    public static void switchEnable(Collection<?> ids, String enable) {
        DynamicObject[] rules = BusinessDataServiceHelper.load(EVENT_RULE, "id,enable", new QFilter("id", "in", ids).toArray());
        for (DynamicObject rule : rules) {
            rule.set("enable", enable);
        }
        SaveServiceHelper.save(rules);
    }

    /** Deletes the rules with their lines. */
    public static void deleteRuleByIds(Collection<?> ids) {
        DeleteServiceHelper.delete(EVENT_RULE, new QFilter("id", "in", ids).toArray());
    }

    /** The business dimension group of the line type, or null. */
    public static Long getBizGimId(Long lineTypeId) {
        DynamicObject row = QueryServiceHelper.queryOne("fah_evt_linetype", "bizdimgrp.id grp", new QFilter("id", "=", lineTypeId).toArray());
        return row == null || row.getLong("grp") == 0L ? null : row.getLong("grp");
    }

    /**
     * The dimensions of the business dimension group, in their order: each with its dimension
     * type (fbizdimtypeid), whether it is preset (fissysreserved), enabled (fisenabled) and
     * required (fIsRequired), its inner id (fDimInnerId) and its position (fseq).
     */
    public static DynamicObject[] getDimGrpEntry(Long bizDimGrpId) {
        DynamicObject group = bizDimGrpId == null ? null : BusinessDataServiceHelper.loadSingle(bizDimGrpId, "fah_biz_dim_combine");
        if (group == null) {
            return new DynamicObject[0];
        }
        DynamicObjectType type = new DynamicObjectType("dimgrpentry");
        for (String name : new String[]{"fbizdimtypeid", "fissysreserved", "fisenabled", "fIsRequired", "fDimInnerId", "fseq"}) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject en : group.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = new DynamicObject(type);
            row.set("fbizdimtypeid", en.getDynamicObject("bizdimtype"));
            row.set("fissysreserved", en.getString("issysreserved"));
            row.set("fisenabled", en.getBoolean("isenabled"));
            row.set("fIsRequired", en.getBoolean("isrequired"));
            row.set("fDimInnerId", en.getLong("diminnerid"));
            row.set("fseq", en.getLong("seq"));
            rows.add(row);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * The dimensions of the groups: inner id (diminnerid), group id, number and name (headid,
     * headnumber, headname), and dimension type number and name (BizDimTypeNum, BizDimTypeName).
     */
    public static DataSet getAllDimGrp(Set<Long> bizDimGrpIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select e.fdiminnerid diminnerid, h.fid headid, h.fnumber headnumber, h.fname headname,"
                + " t.fnumber BizDimTypeNum, t.fname BizDimTypeName from t_fah_biz_dim_combine h"
                + " inner join t_fah_dimgrp_type_en e on e.fid = h.fid left join t_ai_asstacttype t on t.fid = e.fbizdimtypeid where 1 = 1");
        sql.appendIn(" and h.fid", bizDimGrpIds.isEmpty() ? new Object[]{0L} : bizDimGrpIds.toArray());
        sql.append(" order by h.fid, e.fseq");
        return DB.queryDataSet("getAllDimGrp", DBRoute.of("fah"), sql);
    }

    /** The dimensions (diminnerid) the event lines already have. */
    public static DataSet getAllEvtLineDimGrp(Set<Long> evtLineIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdiminnerid diminnerid from t_fah_evtline_dimgrp_cfg where 1 = 1");
        sql.appendIn(" and fentryid", evtLineIds.isEmpty() ? new Object[]{0L} : evtLineIds.toArray());
        return DB.queryDataSet("getAllEvtLineDimGrp", DBRoute.of("fah"), sql);
    }
}
