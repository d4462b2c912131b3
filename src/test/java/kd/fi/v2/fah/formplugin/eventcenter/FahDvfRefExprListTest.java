/*
 * Plays the reference-expression list script and checks disabling, logging, copying and the entry
 * filter.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahDvfRefExprListTest {

    @Test
    void disablesOnlyEnabledRecordsAndFiltersByTheChosenEntry() {
        Runner.Result r = GroupFScripts.run("dvf-ref-expr-list");
        // The licence tip is the second action.
        assertEquals("showTipNotification: 没有会计事件库模块许可，请先购买许可。", r.actions.get(1));
        // Two records are selected and one is already disabled, so the confirm counts one failure
        // and lists it with a CRLF after the reason.
        assertTrue(r.actions.contains("showConfirm: 共“2”条数据，禁用失败“1”条。 (RF02：数据已为禁用状态。\r\n) [OK]"), r.output);
        // Only the record that was really disabled, 501, is logged.
        assertTrue(r.actions.contains("operationLog: fah_dvf_ref_expr 禁用: [501 RF01] 禁用参考字段（编码：RF01）。"), r.output);
        // Copy opens record 501 as a new record in a main tab with the iscopy flag and the tblcopy
        // callback.
        assertTrue(r.actions.contains("showForm: {\"formId\":\"fah_dvf_ref_expr\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\","
                + "\"pkId\":501,\"customParams\":{\"iscopy\":true},\"closeCallBack\":\"tblcopy\"}"), r.output);
        // The list filter combines the chosen bill and entry.
        assertEquals("[srcbilltype = 'im_saloutbill' and (srcbillentry = 'billentry')]", r.filter);
        assertTrue(r.rows.get(0).endsWith("exprdvfcfgid.expressionvalue=数量两倍}"), r.output);
    }
}
