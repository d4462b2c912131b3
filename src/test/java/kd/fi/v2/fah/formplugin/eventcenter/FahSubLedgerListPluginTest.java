/*
 * Opens the fah_subledger_tmp list for one transaction, request 500, with two staged entries of
 * the same bill. The tests check reverse voucher generation, the voucher link, the rules for
 * deleting a whole bill, the delete right, and the hidden buttons when the transaction parameter
 * is absent.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahSubLedgerListPluginTest {
    /**
     * Builds the fixture. Only entry 602 takes the given dimmissing flag, and only entry 601 is
     * linked to voucher 31 through t_fah_evt_tracker. Opening with is_reverse 'true' and requestid
     * 500 makes the two action buttons visible.
     */
    private static String data(String dimMissing) {
        return "'data': {'gl_voucher': [{'id': 31, 'billno': 'V-031', 'org': 100}],"
                + " 'fah_subledger_tmp': [{'id': 601, 'number': 'XLA-601', 'org': 100, 'requestid': 500, 'srcbilltype': 'cas_recbill', 'srcbillid': 501,"
                + "  'srcbillno': 'SK-001'}, {'id': 602, 'number': 'XLA-602', 'org': 100, 'requestid': 500, 'srcbilltype': 'cas_recbill',"
                + "  'srcbillid': 501, 'srcbillno': 'SK-001', 'dimmissing': '" + dimMissing + "'}]},"
                + " 'sql': ['insert into t_fah_evt_tracker (frequestid, fxlaid, fglvoucherid, forgid) values (500, 601, 31, 100)'],"
                + " 'open': {'list': 'fah_subledger_tmp', 'params': {'is_reverse': 'true', 'requestid': 500}}";
    }

    @Test
    void confirmedReversalPushesEveryStagedEntryOfTheTransaction() {
        // Nothing is selected, yet the confirmed reversal pushes both entries [601, 602] of
        // request 500. The final link on row 0 opens voucher 31.
        Runner.Result r = Runner.run("{" + data("0") + ", 'do': [{'item': 'generatereversegl'}, {'confirm': 'generatereversegl', 'answer': 'Yes'},"
                + " {'link': 'vouchernumber', 'row': 0}]}");
        assertEquals(Arrays.asList("showConfirm: 确认将本批次所有单据的冲销凭证生成至总账凭证？ [OKCancel, callback generatereversegl]",
                "reversePushGLAndWriteBackJE: cas_recbill [601, 602] request 500", "showSuccessNotification: 生成冲销凭证成功。", "refresh",
                "showForm: {\"formId\":\"gl_voucher\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":31}"), r.actions);
        // Row 0's voucher number comes from voucher 31 through the tracker row.
        assertTrue(r.rows.get(0).endsWith("vouchernumber=V-031}"), r.rows.get(0));
    }

    @Test
    void missingDimensionsOrAPartlyPickedBillStopTheActionsAndAWholeBillIsDeleted() {
        // With dimmissing '1' on entry 602, the confirmed reversal stops with a tip naming
        // XLA-602. Deleting then meets three cases: no selection, only 601 of bill SK-001, and
        // both entries, which needs a confirm before it deletes.
        Runner.Result r = Runner.run("{" + data("1") + ", 'do': [{'item': 'generatereversegl'}, {'confirm': 'generatereversegl', 'answer': 'Yes'},"
                + " {'item': 'deletexla'}, {'select': [601]}, {'item': 'deletexla'}, {'select': [601, 602]}, {'item': 'deletexla'},"
                + " {'confirm': 'deletexla', 'answer': 'Yes'}]}");
        // Only actions starting with "show" are compared. subList(1, 6) skips index 0, the first
        // reversal confirm.
        assertEquals(Arrays.asList("showTipNotification: 子分类账（编号：XLA-602）核算维度缺失，请填写核算维度。",
                "showTipNotification: 请选择要执行的数据。",
                "showTipNotification: 单据（编号：SK-001）未勾选生成的所有子分类账，请勾选单据对应的所有子分类账再进行“删除”操作。",
                "showConfirm: 删除选中的单据后将无法恢复，确认删除？ [OKCancel, callback deletexla]", "showSuccessNotification: 删除成功。"),
                r.actions("show").subList(1, 6));
        assertEquals(3, r.changes.size());
        // Deleting both entries leaves the list with no rows.
        assertTrue(r.rows.isEmpty());
    }

    @Test
    void deletingNeedsTheDeleteRightAndNotTheGenerationRight() {
        // Only the delete right is denied. The error appears before any confirm, and nothing is
        // written.
        Runner.Result r = Runner.run("{'context': {'settings': {'permission.denied': 'fah_subledger_tmp/delete'}}, " + data("0")
                + ", 'do': [{'select': [601, 602]}, {'item': 'deletexla'}]}");
        assertEquals(Arrays.asList("showErrorNotification: 无“子分类账”的“删除”权限，请联系管理员。"), r.actions("show"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void withoutTheTransactionParameterTheButtonsAreHidden() {
        // With no is_reverse or requestid parameters, both buttons are hidden in one setVisible
        // call.
        Runner.Result r = Runner.run("{'open': {'list': 'fah_subledger_tmp'}}");
        assertEquals(Arrays.asList("setVisible: false generatereversegl,deletexla"), r.actions);
    }
}
