/*
 * Runs the condition-ref script and checks the referencing rules that fah_condition_ref lists and
 * the choice it returns. It also checks that an unknown condition_usage value is reported as a
 * tip.
 */
package kd.fi.v2.fah.formplugin.eventcenter.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.v2.fah.formplugin.eventcenter.GroupFScripts;

class FahConditionRefPluginTest {

    @Test
    void listsTheReferencingRulesAndReturnsTheChoice() {
        Runner.Result r = GroupFScripts.run("condition-ref");
        // A "[fah_condition_ref]" prefix marks actions coming from that form. The chosen button,
        // btn_ref, is the second-to-last action.
        assertEquals("[fah_condition_ref] returnDataToParent: btn_ref", r.actions.get(r.actions.size() - 2));
        assertTrue(r.actions.contains("[fah_condition_ref] setVisible: false btn_confirmsave"), r.output);
        // Each reference row names the bill type, the rule with its id and name, the line and the
        // fields that use the condition.
        assertTrue(r.model.contains("seq=1, billtype=im_saloutbill, evtruleid=300, evtrulename=出库规则, lineseq=1, linetype=#21, reffields=事件行条件}"),
                r.model);
        assertTrue(r.model.contains("acctpp=#7, reffields=凭证类型}") && r.model.contains("reffields=摘要/科目}"), r.model);
    }

    @Test
    void anUnknownUsageIsReported() {
        // The swap only works if the script spells the key exactly as "condition_usage": "3", with
        // that spacing.
        Runner.Result r = Runner.run(GroupFScripts.script("condition-ref").replace("\"condition_usage\": \"3\"", "\"condition_usage\": \"9\""));
        assertTrue(r.actions.contains("[fah_condition_ref] showTipNotification: unknown usage: 9"), r.output);
    }
}
