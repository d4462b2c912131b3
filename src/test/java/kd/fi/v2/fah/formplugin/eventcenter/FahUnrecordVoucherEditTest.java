/*
 * Opens the fah_unrecord_voucher preview voucher 701 in view and presses its buttons. One case
 * checks the assist-field layout, the unpacking of extfields, and a confirm that writes the
 * general ledger voucher, tracker, task, sub-ledger and bill write-back once. The other checks
 * that an unbalanced voucher, a bill in the wrong status or a missing createvoucher right stops
 * the confirm.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahUnrecordVoucherEditTest {
    /**
     * The two %s slots take the credit of the second entry row and the status of bill 77. The
     * first row debits 100, so a credit of 100 balances. The registration accepts only status C
     * and names isvoucher as the field written back. Account book 601 has a single assist, 81,
     * drawn from bd_customer.
     */
    private static final String DATA = "'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单', 'bizappid': 'cas'},"
            + " {'id': 'bd_customer', 'number': 'bd_customer'}],"
            + " 'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'enable': '1', 'srcbillstatusfield': 'billstatus',"
            + "  'keyfieldentry': [{'srcbillstatusval': ',C,', 'evtstatusfieldnum': 'isvoucher'}]}],"
            + " 'bd_customer': [{'id': 5001, 'number': 'C01', 'name': 'Acme'}],"
            + " 'bd_comassist': [{'id': 81, 'name': 'Customer', 'valuetype': '1', 'valuesource': 'bd_customer'}],"
            + " 'bd_accountbook': [{'id': 601, 'number': 'B1', 'comassistentry': [{'comassist': 81}]}],"
            + " 'fah_request_task': [{'id': 900, 'tasktype': '5', 'status': '4'}], 'fah_event': [{'id': 1, 'org': 100}],"
            + " 'fah_subledger_tmp': [{'id': 301, 'org': 100, 'requestid': 900, 'srcbilltype': 'cas_recbill', 'srcbillid': 77, 'eventid': 1}],"
            + " 'fah_unrecord_voucher': [{'id': 701, 'billno': 'PV-001', 'org': 100, 'accountbook': 601, 'requestid': 900, 'sourcebilltype': 'cas_recbill',"
            + "  'sourcebillid': 77, 'extfields': '{\"remark\": \"from ext\"}', 'entryentity': [{'xlaid': 301, 'oridebit': 100, 'oricredit': 0,"
            + "  'comassist1id': 5001, 'maincf_item': 3, 'extfields': '{\"memo\": \"row ext\"}'}, {'xlaid': 301, 'oridebit': 0, 'oricredit': %s}]}],"
            + " 'cas_recbill': [{'id': 77, 'billno': 'SK-001', 'billstatus': '%s'}]},"
            + " 'sql': ['insert into t_fah_request_bill (fid, frequestid, fbilltype, fbillid) values (1, 900, \\'cas_recbill\\', 77)'],"
            + " 'open': {'form': 'fah_unrecord_voucher', 'status': 'VIEW', 'pk': 701}";

    /**
     * The settings text goes inside the settings object, so an empty string means no settings. The
     * credit and status are formatted into DATA in slot order.
     */
    private static Runner.Result run(String credit, String billStatus, String settings, String steps) {
        return Runner.run("{'context': {'settings': {" + settings + "}}, " + String.format(DATA, credit, billStatus) + ", 'do': " + steps + "}");
    }

    @Test
    void confirmingAPreviewVoucherMakesItsGeneralLedgerVoucherOnceAndWritesTheBillBack() {
        // btn_event opens event 1. The confirm is pressed twice, so the test can check that the
        // second press is refused once the general ledger voucher exists.
        Runner.Result r = run("100", "C", "", "[{'item': 'btn_event'}, {'item': 'btn_confirm'}, {'item': 'btn_confirm'}]");
        // comassist2 is hidden because the book has only one assist. Slot 1 takes that assist's
        // name as caption and its value source as the only type choice.
        assertEquals(Arrays.asList("setVisible: false comassist2", "setCaption: comassist1: Customer", "setComboItems: comasstype1: [bd_customer=Customer]",
                "setStatus: VIEW", "showForm: {\"formId\":\"fah_event\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\",\"pkId\":1}",
                "showSuccessNotification: 传总账并提交成功。", "showTipNotification: 预览凭证（编号：PV-001）生成凭证失败：已存在对应的总账凭证。"), r.actions);
        String model = r.model.toString();
        // The header and row extfields JSON appear as model fields (remark, memo), and maincf_item
        // 3 shows as maincf.
        assertTrue(model.contains("remark=from ext, maincf=3") && model.contains("comassist1=#5001") && model.contains("memo=row ext"), model);
        String changes = r.changes.toString();
        // Bill 77 is written back with fisvoucher=1, the field named by evtstatusfieldnum.
        assertTrue(changes.contains("t_cas_recbill {fid=77, fbillno=SK-001") && changes.contains("fisvoucher=1"), changes);
        // The new general ledger voucher keeps the preview's billno PV-001 and org 100.
        assertTrue(changes.matches(".*\\+ t_gl_voucher \\{fid=100005, fbillno=PV-001, [^}]*forg=100.*"), changes);
        // The tracker row ties request 900, bill 77, event 1 and entry 301 to the new voucher's
        // id.
        assertTrue(changes.contains("+ t_fah_evt_tracker {frequestid=900, fsrcbilltype=cas_recbill, fsrcbillid=77, feventid=1, fxlaid=301, fglvoucherid=100005"), changes);
        // Task 900, created with tasktype '5', now shows tasktype 3.
        assertTrue(changes.contains("t_fah_request_task {fid=900, ftaskno=, ftasktype=3"), changes);
        assertTrue(changes.contains("+ t_fah_subledger {fid=301"), changes);
    }

    @Test
    void anUnbalancedVoucherFailsAndTheBillStatusAndTheRightToCreateVouchersAreChecked() {
        // A credit of 90 against a debit of 100 fails the balance check. The message goes into the
        // model's errormessage and into the stored message with code 8, and no t_gl_voucher row is
        // written.
        Runner.Result r = run("90", "C", "", "[{'item': 'btn_confirm'}]");
        assertTrue(r.actions.contains("showErrorNotification: 凭证提交失败，请查看错误原因。"), r.output);
        assertTrue(r.model.toString().contains("errormessage=凭证借贷不平衡：借方 100，贷方 90。"), r.model.toString());
        assertTrue(r.changes.toString().contains("fmsg_code=8, fmsg=凭证借贷不平衡：借方 100，贷方 90。") && !r.changes.toString().contains("t_gl_voucher"), r.changes.toString());
        // Status A is not in the accepted ',C,' list, so the last action is the status tip.
        r = run("100", "A", "", "[{'item': 'btn_confirm'}]");
        assertEquals("showTipNotification: 单据状态必须是“已审核”才能生成事件。", r.actions.get(r.actions.size() - 1));
        // Denying cas_recbill/createvoucher gives the permission tip, and this run writes nothing.
        r = run("100", "C", "'permission.denied': 'cas_recbill/createvoucher'", "[{'item': 'btn_confirm'}]");
        assertEquals("showTipNotification: 无“收款单”的生成凭证权限，请联系管理员。", r.actions.get(r.actions.size() - 1));
        assertTrue(r.changes.isEmpty(), r.changes.toString());
    }
}
