/*
 * Reads the configurations of the dynamic extract fields (fah_dyn_extfld_cfg), and reads and
 * writes the state of event rules (fah_evt_gen_rule): which are preset, enabled or referred to by
 * accounting rules, their numbers, switching them on and off, and deleting them.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
}
