/*
 * Tests the list of ai_newbuildreporthead records. run() seeds one shared data set and opens the
 * list, then applies the steps each test supplies. Head 1 points at a period, book, voucher and
 * source bill that all exist, and at two detail entries. Head 2 points at period 6, voucher 799
 * and bill 404, none of which are seeded, and has no detail entries, so it exercises every missing
 * case. The tests check the rendered rows and the ordered actions produced by links, toolbar items
 * and shortcuts.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AiNewBuildReportListTest {
    /**
     * steps is spliced raw into the 'do' array, so callers pass comma-separated step objects
     * without the surrounding brackets.
     */
    private static Runner.Result run(String steps) {
        return Runner.run("{'data': {'bos_org': [{'id': 100}], 'bd_period': [{'id': 5, 'name': '2024-01'}],"
                + " 'bd_accountbookstype': [{'id': 12, 'name': 'Main book'}], 'gl_accountbook': [{'id': 7, 'bookstype': 12}],"
                + " 'bos_devportal_bizapp': [{'id': 3, 'name': 'Receivables'}],"
                + " 'bos_entityobject': [{'id': 'ar_finarbill', 'name': 'AR bill', 'bizappid': 3}],"
                + " 'gl_voucher': [{'id': 701, 'billno': 'V001', 'org': 100}], 'ar_finarbill': [{'id': 1, 'billno': 'AR-001'}],"
                + " 'ai_newbuildreporthead': [{'id': 1, 'periodid': 5, 'accountbookid': 7, 'sourcebillnumber': 'ar_finarbill',"
                + " 'fsourcebillid': 1, 'glvoucher': 701}, {'id': 2, 'periodid': 6, 'accountbookid': 7, 'sourcebillnumber': 'ar_finarbill',"
                + " 'fsourcebillid': 404, 'glvoucher': 799}],"
                + " 'ai_newbuildreportentry': [{'id': 31, 'buildreportheadid': 1}, {'id': 32, 'buildreportheadid': 1}]},"
                + " 'open': {'list': 'ai_newbuildreporthead'}, 'do': [" + steps + "]}");
    }

    @Test
    void rowsShowNamesAndLinksOpenTheVoucherTheBillAndTheDetail() {
        Runner.Result r = run("{'select': [1]}, {'link': 'glvoucherno', 'row': 0}, {'link': 'sourcebillno', 'row': 0},"
                + " {'item': 'tbldetail', 'opKey': 'showdetail'}");
        // Row 0 turns ids into names. Period 5 becomes 2024-01, book 7 becomes Main book through
        // bookstype 12, ar_finarbill becomes AR bill, and bizapp 3 becomes Receivables.
        assertEquals(true, r.rows.get(0).endsWith("glvoucherno=V001, vchtemplateid=0, vchtemplateno=, period=2024-01,"
                + " accountbook=Main book, sourcebill=AR bill, sourcesys=Receivables}"), r.rows.get(0));
        // Row 1 has an empty voucher number and no period entry, because voucher 799 and period 6
        // are not seeded.
        assertEquals(true, r.rows.get(1).contains("glvoucherno=, ") && !r.rows.get(1).contains("period="), r.rows.get(1));
        // The first two actions come from opening the list: the shift+m shortcut is registered and
        // the check item is hidden. The voucher form gets org 100 from voucher 701. The detail
        // list filters on entries 31 and 32, the ones whose buildreportheadid is 1.
        assertEquals(Arrays.asList("clientAction: setShortCuts [[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]", "setVisible: false check",
                "showForm: {\"formId\":\"gl_voucher\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":701,\"customParams\":{\"org\":100}}",
                "showForm: {\"formId\":\"ar_finarbill\",\"showType\":\"MainNewTabPage\",\"targetKey\":\"_submaintab_\",\"status\":\"VIEW\",\"pkId\":1}",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"ai_newbuildreportentry\",\"filters\":\"[id in (31,32)]\","
                        + "\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}"), r.actions);
    }

    @Test
    void missingVoucherBillOrDetailAndBadSelectionsAreReported() {
        // opdate is clicked on row 0 before anything is selected. The keys [16,77] match the
        // registered shift+m shortcut, which shows the check item before it is clicked.
        Runner.Result r = run("{'link': 'opdate', 'row': 0}, {'select': [2]}, {'link': 'glvoucherno', 'row': 1}, {'link': 'sourcebillno', 'row': 1},"
                + " {'item': 'tbldetail', 'opKey': 'showdetail'}, {'select': [1, 2]}, {'item': 'tbldetail', 'opKey': 'showdetail'},"
                + " {'custom': 'shortCuts', 'args': '[16,77]'}, {'item': 'check'}");
        // subList(2, 9) skips the two opening actions. The seven entries left come from the steps
        // in order: no selection, voucher 799 missing, bill 404 deleted, no entries for head 2,
        // two rows selected, the shortcut, and the check form.
        assertEquals(Arrays.asList("showMessage: 请选择凭证报告。", "error: 凭证不存在。", "showTipNotification: 单据已被删除。",
                "showTipNotification: 没有明细分录。", "showTipNotification: 不支持批量查看。", "setVisible: true check",
                "showForm: {\"formId\":\"ai_checkdata\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}"), r.actions.subList(2, 9));
    }
}
