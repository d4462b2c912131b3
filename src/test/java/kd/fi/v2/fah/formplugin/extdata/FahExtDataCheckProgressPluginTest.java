/*
 * Checks the progress form that compares posted vouchers with t_fah_uj_main rows per organisation,
 * then resubmits the vouchers of the selected rows. The fixture has three posted vouchers and one
 * unposted voucher, against four wide-table rows, one of which names a bill absent from
 * gl_voucher. The discrepancy button fills the totals. Resync first tips that nothing is selected.
 * After two rows are selected, resync registers one import log per row through the business
 * service, but only when the voucher's billparam setting is on.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahExtDataCheckProgressPluginTest {
    /**
     * Voucher 4 has no ispost flag, so the ledger side is three vouchers worth 30 + 12.5 + 8 =
     * 50.5. The wide rows sum to 10 + 20 + 8 + 5 = 43 but span only three source bills (1, 3 and
     * 9), so the counts tie at 3 and the debit differs by 7.5.
     */
    private static final String DATA = "'data': {'bos_org': [{'id': 100, 'number': 'O100'}, {'id': 200, 'number': 'O200'}],"
            + " 'gl_voucher': [{'id': 1, 'org': 100, 'bookeddate': '2026-01-15', 'debitlocal': 30, 'ispost': true},"
            + " {'id': 2, 'org': 100, 'bookeddate': '2026-01-20', 'debitlocal': 12.5, 'ispost': true},"
            + " {'id': 3, 'org': 200, 'bookeddate': '2026-02-03', 'debitlocal': 8, 'ispost': true},"
            + " {'id': 4, 'org': 200, 'bookeddate': '2026-02-04', 'debitlocal': 99}]},"
            + " 'sql': [\"insert into t_fah_uj_main (fid, fsrc_billtype, fsrc_billid, forgid, fbookeddate, floc_debitamt, fdeleted_flag_ck) values (1, 'gl_voucher', 1, 100, '2026-01-15', 10, '0')\","
            + " \"insert into t_fah_uj_main (fid, fsrc_billtype, fsrc_billid, forgid, fbookeddate, floc_debitamt, fdeleted_flag_ck) values (2, 'gl_voucher', 1, 100, '2026-01-15', 20, '0')\","
            + " \"insert into t_fah_uj_main (fid, fsrc_billtype, fsrc_billid, forgid, fbookeddate, floc_debitamt, fdeleted_flag_ck) values (3, 'gl_voucher', 3, 200, '2026-02-03', 8, '0')\","
            + " \"insert into t_fah_uj_main (fid, fsrc_billtype, fsrc_billid, forgid, fbookeddate, floc_debitamt, fdeleted_flag_ck) values (4, 'gl_voucher', 9, 200, '2026-02-10', 5, '0')\"]";
    private static final String STEPS = "'open': {'form': 'fah_extdata_check'}, 'do': [{'item': 'discrepancy'}, {'item': 'resync'},"
            + " {'selectrows': 'entryentity', 'rows': [0, 1]}, {'item': 'resync'}, {'tick': 1}]}";

    @Test
    void comparesBothSidesAndResubmitsTheVouchersOfTheSelectedRows() {
        Runner.Result r = Runner.run("{'context': {'settings': {'billparam.gl_voucher.manualvouchersyncfah': 'true'}}, "
                + DATA + ", " + STEPS);
        assertEquals(Arrays.asList("setVisible: false existrequesttasklab,existrequesttasklab2", "setText: gldatacount: 3",
                "setText: gldebitlocamount: 50.5", "setText: fahdatacount: 3", "setText: fahdebitlocamount: 43",
                "setText: glsubtractfahcount: 0", "setText: glsubtractfahdebitlocamou: 7.5",
                "setVisible: false existrequesttasklab,existrequesttasklab2", "showTipNotification: 请至少选择一条数据。",
                "start: progressbarap", "showLoading: 正在执行中。。。",
                "invokeBizService: fi.ai.IFahExtDataImportSyncService.regExtDataImportLog",
                "invokeBizService: fi.ai.IFahExtDataImportSyncService.regExtDataImportLog"), r.actions.subList(0, 13));
        // Actions 13 to 19 are left unchecked; the task labels turn visible again before the
        // completion tip, the bar stop and hideLoading.
        assertEquals("setVisible: true existrequesttasklab,existrequesttasklab2", r.actions.get(20));
        assertEquals(Arrays.asList("showTipNotification: 执行完成。需等待宽表数据同步结束后再次比对结果。", "stop: progressbarap", "hideLoading"),
                r.actions.subList(21, 24));
        // Organisation 100 has vouchers 1 and 2 worth 42.5, but the wide table holds only bill 1,
        // as 10 + 20 = 30, leaving one voucher and 12.5 unmatched.
        assertTrue(r.model.contains("org=#100, datacount=2, debitlocamount=42.5000000000, fah_datacount=1, floc_debitamt=30.0000000000,"
                + " subtractfahcount=1, subtractfahdebitlocamou=12.5000000000"), r.model);
        // Voucher 2 is missing from the wide table and goes out as an insert, while bill 9 exists
        // only there and goes out as a delete.
        assertTrue(r.changes.get(0).contains("fdataid=2, fsrcbilltype=gl_voucher, foperation=I, fstatus=0"), r.changes.toString());
        assertTrue(r.changes.get(1).contains("fdataid=9, fsrcbilltype=gl_voucher, foperation=D, fstatus=0"), r.changes.toString());
    }

    @Test
    void withoutTheGlParameterNothingIsResubmitted() {
        // Without the billparam setting, resync on the selected rows ends at the tip at index 9
        // and writes nothing; the tick step is cut from the shared steps.
        Runner.Result r = Runner.run("{" + DATA + ", " + STEPS.replace(", {'tick': 1}", ""));
        assertEquals("showTipNotification: 凭证未开启单据参数“过账后接入会计事件库”，无需重新执行。", r.actions.get(9));
        assertEquals(10, r.actions.size());
        assertTrue(r.changes.isEmpty());
    }
}
