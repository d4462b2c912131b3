/*
 * Tests the tool that writes changed voucher numbers back into voucher generation reports. A run
 * needs a source bill type and a date range, and it then schedules a client callback that does the
 * update. A second button registers a business rule on voucher submit once and refuses to register
 * it again.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AiDapWBReportVchNoPluginTest {
    @Test
    void copiesChangedVoucherNumbersOfReportsInTheRangeInTheBackground() {
        // Report 1's voucher 701 is now V1-new, report 2's number is unchanged, and report 3
        // changed but was created in March, outside the range.
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'ar_finarbill'}],"
                + " 'gl_voucher': [{'id': 701, 'billno': 'V1-new'}, {'id': 702, 'billno': 'V2'}, {'id': 703, 'billno': 'V3-new'}],"
                + " 'ai_buildreport': [{'id': 1, 'createtime': '2024-01-05 10:00:00', 'sourcebill': 'ar_finarbill', 'glvoucher': 701, 'glvoucherno': 'V1'},"
                + " {'id': 2, 'createtime': '2024-01-06 10:00:00', 'sourcebill': 'ar_finarbill', 'glvoucher': 702, 'glvoucherno': 'V2'},"
                + " {'id': 3, 'createtime': '2024-03-06 10:00:00', 'sourcebill': 'ar_finarbill', 'glvoucher': 703, 'glvoucherno': 'V3'}],"
                + " 'ai_newbuildreporthead': [{'id': 11, 'glvoucher': 701, 'glvoucherno': 'V1'}, {'id': 13, 'glvoucher': 703, 'glvoucherno': 'V3'}]},"
                + " 'open': {'form': 'ai_dapwbreportvchno'},"
                + " 'do': [{'click': 'btnrunwb'}, {'set': 'srcbill', 'value': 'ar_finarbill'}, {'click': 'btnrunwb'},"
                + " {'set': 'dateStart', 'value': '2024-01-01'}, {'set': 'dateEnd', 'value': '2024-01-31'}, {'click': 'btnrunwb'},"
                + " {'callback': 'btnrunwb'}, {'click': 'btnregisteropbizrule'}, {'click': 'btnregisteropbizrule'}]}");
        // The first two clicks are refused for the missing bill type and dates; the third
        // schedules the callback after 500 with a progress text, and the callback does the work.
        assertEquals(Arrays.asList("showTipNotification: 请选择更新的凭证生成报告单据类型。", "showTipNotification: 请选择更新的凭证生成报告日期范围。",
                "addClientCallBack: btnrunwb 500", "setText: labelap: new report updating, report count 1",
                "showSuccessNotification: update success!", "opBizRuleSet: gl_voucher/submit [DapBusinessWriteBackVoucherNo]",
                "showTipNotification: already registered!"), r.actions);
        // Only report 1 and the new report head 11 change; report 2 has no change and report 3
        // with head 13 lies outside the range.
        assertEquals(2, r.changes.size());
        assertEquals(true, r.changes.get(0).contains("fid=1,") && r.changes.get(0).endsWith("fglvoucherno=V1-new}"), r.changes.get(0));
        assertEquals(true, r.changes.get(1).contains("fid=11,") && r.changes.get(1).contains("fglvoucherno=V1-new"), r.changes.get(1));
    }
}
