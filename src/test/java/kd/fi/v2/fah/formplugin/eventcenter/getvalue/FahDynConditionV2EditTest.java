/*
 * Runs the dyn-condition script and checks that the condition name shown changes from the empty
 * condition to the chosen one, that the chosen id 800 is returned, and how each node is described.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.v2.fah.formplugin.eventcenter.GroupFScripts;

class FahDynConditionV2EditTest {

    @Test
    void showsTheChosenConditionAsNodeDescriptionsAndReturnsIt() {
        Runner.Result r = GroupFScripts.run("dyn-condition");
        // Actions 0, 2 and 4 are checked: the empty name, then the chosen name, then the returned
        // id 800.
        assertEquals("setText: conditionname: 空条件", r.actions.get(0));
        assertEquals("setText: conditionname: 按客户取摘要", r.actions.get(2));
        assertEquals("returnDataToParent: 800", r.actions.get(4));
        // N1 falls through to N2, and each node's description holds its test, its result and its
        // fallback.
        assertTrue(r.model.contains("nodenum=N1, nodedesc=客户 等于 \"客户A\" → 大客户；否则 → N2}, entryentity{id=0, seq=2, nodenum=N2,"
                + " nodedesc=物料明细.数量 不等于 \"0\" → 物料名称；否则 → 其他}"), r.model);
    }
}
