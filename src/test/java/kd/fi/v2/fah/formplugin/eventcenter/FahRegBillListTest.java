/*
 * Drives the fah_regbill list through Runner with three registered source bills and one event rule
 * grouped under cas_recbill, then checks what the disable button shows and stores. One case
 * disables a mix of bills. The other shows that a cancelled confirm or a denied disable right
 * leaves the data unchanged.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahRegBillListTest {
    /**
     * Shared fixture that is spliced between braces ahead of each test's 'do' steps. Bill 1 is
     * enabled and has a rule through the rule's group. Bill 2 is enabled with no rule. Bill 3 is
     * already disabled ('enable' '0').
     */
    private static final String DATA = "'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单'},"
            + " {'id': 'ar_finarbill', 'number': 'ar_finarbill', 'name': '财务应收单'}, {'id': 'ap_finapbill', 'number': 'ap_finapbill', 'name': '财务应付单'}],"
            + " 'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'enable': '1', 'srcbillorgfield': 'org', 'srcbillstatusfield': 'billstatus',"
            + "   'keyfieldentry': [{'srcbilldatefieldnum': 'bizdate', 'srcbillstatusval': ',C,B,'}]},"
            + "  {'id': 2, 'srcbilltype': 'ar_finarbill', 'enable': '1'}, {'id': 3, 'srcbilltype': 'ap_finapbill', 'enable': '0'}],"
            + " 'fah_evt_gen_rule': [{'id': 11, 'number': 'R11', 'group': 'cas_recbill'}]}, 'open': {'list': 'fah_regbill'}";

    @Test
    void disablingDisablesBillsWithoutRulesAtOnceAndTheOthersAfterConfirming() {
        // Selecting all three bills splits them three ways. Bill 3 only gets the already-disabled
        // tip. Bill 2 is disabled at once, which gives the first refresh. Bill 1 waits for the
        // confirm answered Yes.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'select': [1, 2, 3]}, {'item': 'tbdisable'},"
                + " {'confirm': 'disable_gen_or_dispatch_confirm_call_back', 'answer': 'Yes'}]}");
        assertEquals(Arrays.asList("showTipNotification: 没有会计事件库模块许可，请先购买许可。",
                "showTipNotification: 来源单据：（“财务应付单”）已为禁用状态。", "refresh",
                "showConfirm: 来源单据““收款单””已创建“事件规则”或“事件分流规则”，确定禁用？ [OKCancel, callback disable_gen_or_dispatch_confirm_call_back]",
                "showSuccessNotification: 禁用成功。", "refresh"), r.actions);
        // Only bills 1 and 2 are written; the already disabled bill 3 adds no change.
        assertEquals(2, r.changes.size());
        // The org field and the comma-wrapped status codes of bill 1 are shown through their
        // display captions, not as the raw values held in the fixture.
        assertTrue(r.rows.get(0).contains("srcbillorgfield=收款组织") && r.rows.get(0).contains("keyfieldentry.srcbillstatusval=已提交,已审核"), r.rows.get(0));
    }

    @Test
    void cancellingTheConfirmOrLackingThePermissionDisablesNothing() {
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'select': [1]}, {'item': 'tbdisable'},"
                + " {'confirm': 'disable_gen_or_dispatch_confirm_call_back', 'answer': 'Cancel'}]}");
        assertTrue(r.changes.isEmpty());
        // The second run denies the fah_regbill/disable right through the context settings. Index
        // 1 is used because another notification comes first in the action list.
        r = Runner.run("{'context': {'settings': {'permission.denied': 'fah_regbill/disable'}}, " + DATA
                + ", 'do': [{'select': [2]}, {'item': 'tbdisable'}]}");
        assertEquals("showErrorNotification: 没有“单据接入注册”的“禁用”权限，请联系管理员。", r.actions.get(1));
        assertTrue(r.changes.isEmpty());
    }
}
