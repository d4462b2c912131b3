/*
 * Reads event rules (fah_evt_gen_rule) for the accounting rule forms.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FahEventRuleDao {

    /**
     * Whether the event rule's line of this line type carries values from related event rules,
     * that is, has a relation row naming another rule.
     */
    public static boolean checkEvtLineWithRelation(Long eventRuleId, Long lineTypeId) {
        if (eventRuleId == null || lineTypeId == null) {
            return false;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(eventRuleId, "fah_evt_gen_rule");
        if (rule == null) {
            return false;
        }
        for (DynamicObject line : rule.getDynamicObjectCollection("evtrule_line")) {
            if (line.getLong("entry_linetype_id") != lineTypeId) {
                continue;
            }
            for (DynamicObject relation : line.getDynamicObjectCollection("relationentity")) {
                if (relation.getLong("evtrule_rel_id") != 0L) {
                    return true;
                }
            }
        }
        return false;
    }
}
