/*
 * Checks the XLA detail report fah_xla_detailreport on data 63. It fills voucher numbers into
 * rows, and its links open the voucher, the event and the source bill. The query is stopped when
 * the books of the chosen org do not use the picked account table, or when no book type is set.
 * Lookups and the dimension dialog are limited by the chosen org, book type and table.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaDetailDataReportEditTest {
    private static Runner.Result open(String filter, String steps) {
        // filter is spliced after 'vladata': 63 and steps inside the 'do' list, so filter must be
        // empty or start with a comma, and steps must be list-element text.
        return Runner.run("{" + VlaData.XLA_DATA_AND_SQL + ", 'open': {'report': 'fah_xla_detailreport', 'filter': {'vladata': 63"
                + filter + "}}, 'do': [" + steps + "]}");
    }

    @Test
    void fillsVoucherNumbersAndOpensTheLinkedRecords() {
        // Four link clicks open only three forms, because row 1 has no voucher number and clicking
        // it opens nothing.
        Runner.Result r = open(", 'org_q': [100], 'booktype_q': 71", "{'link': 'glvoucherbillno', 'entry': 'reportlistap', 'row': 0},"
                + "{'link': 'glvoucherbillno', 'entry': 'reportlistap', 'row': 1}, {'link': 'eventnumber', 'entry': 'reportlistap', 'row': 1},"
                + "{'link': 'srcbillno', 'entry': 'reportlistap', 'row': 0}");
        assertTrue(r.rows.get(0).startsWith("reportrow{glvoucherbillno=记-0001,") && !r.rows.get(1).contains("glvoucherbillno"), r.rows.toString());
        // The "showForm: " prefix is cut off, so only each opened form's JSON is compared.
        assertEquals(Arrays.asList("{\"formId\":\"gl_voucher\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":901}",
                "{\"formId\":\"fah_event\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":952}",
                "{\"formId\":\"ar_finarbill\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":961}"),
                r.actions("showForm").stream().map(a -> a.substring("showForm: ".length())).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void booksThatDoNotUseThePickedTableOrAMissingBookTypeStopTheQuery() {
        // Account table 52 is not used by the books of org 100, so the only actions are the tip
        // and queryRefused.
        Runner.Result r = open(", 'org_q': [100], 'booktype_q': 71, 'accounttable_q': 52", "");
        assertEquals(Arrays.asList("showTipNotification: 核算组织“华东公司”的账簿未使用所选科目表。", "queryRefused"), r.actions);
        // Without booktype_q the query is refused with the "select a book type first" tip.
        r = open(", 'org_q': [100]", "");
        assertEquals(Arrays.asList("showTipNotification: 请先选择账簿类型。", "queryRefused"), r.actions);
    }

    @Test
    void lookupsAndTheDimensionDialogFollowTheChosenOrganisationsBookTypeAndTable() {
        // The steps open the table lookup, then open the account lookup before any table is set,
        // which gives the "select an account table first" tip. They then set table 51, reopen the
        // account lookup and open the dimension dialog. Last, they return that dialog's result and
        // clear the book type.
        Runner.Result r = open(", 'org_q': [100], 'booktype_q': 71", "{'f7': 'accounttable_q'}, {'f7': 'account_q'},"
                + "{'set': 'accounttable_q', 'value': 51}, {'f7': 'account_q'}, {'click': 'dim_q'},"
                + "{'closed': 'fah_ck_dimselect', 'type': 'kd.fi.vla.fah.dto.FahBalanceDimRptModel', 'data': {'showMessage': 'C:1',"
                + " 'dimValueMap_acctAsst': {'501': [301]}}}, {'set': 'booktype_q', 'value': null}");
        // The table lookup offers only table 51 for org 100 and book type 71.
        assertTrue(r.actions.contains("showLookup: bd_accounttable [id in (51)] callback accounttable_q"), r.actions.toString());
        assertTrue(r.actions.contains("showTipNotification: 请先选择科目表。"), r.actions.toString());
        // Once table 51 is set, the account lookup is limited to that table and to accounts
        // created by org 100.
        assertTrue(r.actions.contains("showLookup: bd_accountview [accounttable = 51, createorg in (100)] callback account_q"), r.actions.toString());
        // The dialog receives the picked table, an empty balance-dimension string and dimension
        // types 0, 1, 2 and 4.
        assertTrue(r.actions("showForm").get(0).contains("\"accounttable\":51,\"balancedim_str\":\"\",\"dimTypes\":[\"0\",\"1\",\"2\",\"4\"]"),
                r.actions.toString());
        // showMessage becomes the dim_q text, and the whole result is kept as JSON in dim_q_str,
        // with the 501 key written unquoted.
        assertTrue(r.model.contains("dim_q=C:1, dim_q_str={") && r.model.contains("\"dimValueMap_acctAsst\":{501:[301]}"), r.model);
        // Clearing the book type must also clear accounttable_q from the model.
        assertTrue(!r.model.contains("accounttable_q"), r.model);
    }
}
