/*
 * Checks the ai_repairmultenantdap form. It reads comma-separated voucher numbers from
 * voucherdata, keeps the vouchers that carry a source tenant, and passes them to a business
 * service for a batch DAP save. Repair is clicked three times: with no input, with numbers
 * matching no tenant voucher (V003 has no tenant, V404 does not exist), and with a list holding a
 * duplicate.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AiRepairMulTenantDapTest {
    @Test
    void rebuildsTheDapDataOfVouchersFromOtherTenants() {
        Runner.Result r = Runner.run("{'data': {'bd_sourcetenant': [{'id': 3, 'number': 'T3'}],"
                + " 'gl_voucher': [{'id': 701, 'billno': 'V001', 'sourcetenant': 3}, {'id': 702, 'billno': 'V002', 'sourcetenant': 3},"
                + " {'id': 703, 'billno': 'V003'}]}, 'open': {'form': 'ai_repairmultenantdap'},"
                + " 'do': [{'click': 'btnrepair'}, {'set': 'voucherdata', 'value': 'V003,V404'}, {'click': 'btnrepair'},"
                + " {'set': 'voucherdata', 'value': 'V001,V002,V001,V003'}, {'click': 'btnrepair'}]}");
        // Four numbers give a count of 2. V001 is listed twice but counted once, and V003 has no
        // source tenant, so only V001 and V002 remain.
        assertEquals(Arrays.asList("showTipNotification: 请先输入需修复的凭证号。", "showTipNotification: 未查询到需修复的凭证数据。",
                "invokeBizService: fi.ai.SynVoucherDapSaveService.syncVoucherDapBatchSave",
                "showSuccessNotification: 执行结束，共查询到2条凭证，执行结果：true。"), r.actions);
    }
}
