/*
 * Drives the event dispatch scheme list through Runner.run and checks what it records. Each test
 * builds one script from the shared DATA fragment, an 'open' section that opens the list already
 * filtered to org 100, and a 'do' list of user steps. The first test checks the tree of registered
 * bills and the extra group filter added by clicking a bill node. The second test checks that
 * 'new' on a non-bill node is cancelled, and that disabling reports each row's result separately.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventDispatchSchemeTreeListTest {
    /**
     * DATA has no outer braces, so each test splices it right after "{" and before its other keys.
     * Schemes 5 and 7 share the group cas_recbill but sit in orgs 100 and 200. Schemes 6 and 7 are
     * disabled with enable '0', while scheme 5 has no enable key.
     */
    private static final String DATA = "'data': {"
            + "'bos_devportal_bizcloud': [{'id': 'FI', 'number': 'FI', 'name': 'Finance'}],"
            + "'bos_devportal_bizapp': [{'id': 'cas', 'number': 'cas', 'name': 'Cash', 'bizcloud': 'FI'},"
            + "  {'id': 'ar', 'number': 'ar', 'name': 'Receivables', 'bizcloud': 'FI'}],"
            + "'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': 'Receipt', 'bizappid': 'cas'},"
            + "  {'id': 'ar_finarbill', 'number': 'ar_finarbill', 'name': 'Invoice', 'bizappid': 'ar'}],"
            + "'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'srcbillorgfield': 'org'},"
            + "  {'id': 2, 'srcbilltype': 'ar_finarbill', 'srcbillorgfield': 'org'}],"
            + "'fah_evt_dispatch_scheme': [{'id': 5, 'number': 'DS01', 'group': 'cas_recbill', 'org': 100},"
            + "  {'id': 6, 'number': 'DS02', 'group': 'ar_finarbill', 'org': 100, 'enable': '0'},"
            + "  {'id': 7, 'number': 'DS03', 'group': 'cas_recbill', 'org': 200, 'enable': '0'}]}";

    @Test
    void theTreeOfRegisteredBillsNarrowsTheListToTheClickedBill() {
        // With org 100 already filtered, clicking the cas_recbill node leaves only scheme 5:
        // scheme 7 is in org 200 and scheme 6 belongs to ar_finarbill.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'list': 'fah_evt_dispatch_scheme', 'filters': [['org.id', '=', 100]]}, 'do': [{'node': 'cas_recbill'}]}");
        // The app nodes come out as ar before cas, although DATA lists cas first, and each bill
        // sits under its app and cloud.
        assertEquals(Arrays.asList(
                "addNode: treeview: 1(已注册接入的单据列表)[FI(Finance)[ar(Receivables)[ar_finarbill(Invoice)], cas(Cash)[cas_recbill(Receipt)]]]",
                "setEnable: false btnnew,btnedit,btndel",
                "showTipNotification: 没有会计事件库模块许可，请先购买许可。",
                "setCellFieldValue: orgsrcfield row 0: 收款组织",
                "setCellFieldValue: orgsrcfield row 1: org"), r.actions);
        // The open filter is kept and the clicked bill is appended as a group condition.
        assertEquals("[org.id = 100, group = 'cas_recbill']", r.filter);
        assertEquals(1, r.rows.size());
        assertTrue(r.rows.get(0).startsWith("fah_evt_dispatch_scheme{id=5,") && r.rows.get(0).contains("number=DS01"), r.rows.get(0));
    }

    @Test
    void newNeedsABillNodeAndDisablingReportsRulesAlreadyDisabled() {
        // FI is a cloud node, not a bill, so 'new' must be refused. Scheme 7 is selected by id
        // even though the org filter hides it, and it is already disabled, so disabling 5 and 7
        // gives one success and one failure.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'list': 'fah_evt_dispatch_scheme', 'filters': [['org.id', '=', 100]]},"
                + " 'do': [{'node': 'FI'}, {'op': 'new'}, {'search': 'searchap', 'text': 'Rece'}, {'search': 'searchap', 'text': 'Rece'}, {'select': [5, 7]}, {'item': 'tbldisable'}]}");
        // The first five actions are the tree, toolbar and cell actions already checked in the
        // first test, so the comparison starts at index 5.
        assertEquals(Arrays.asList("invokeOperation: new", "showTipNotification: 请选择明细节点的“单据类型”新增“事件分流规则”。",
                "operationCancelled: new", "operationLog: fah_evt_dispatch_scheme 禁用: 编码DS01禁用成功。",
                "showForm: {\"formId\":\"bos_operationresult\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"customParams\":"
                        + "{\"errorMsg\":[\"DS03：规则已禁用，无需禁用。\"],\"title\":\"共“2”条数据，“禁用”成功“1”条，失败“1”条。\"},"
                        + "\"closeCallBack\":\"showErrorMsg\"}"), r.actions.subList(5, r.actions.size()));
        // After the two searches the filter matches the one produced by clicking cas_recbill in
        // the first test.
        assertEquals("[org.id = 100, group = 'cas_recbill']", r.filter);
        // The first change must be an update ("~") of scheme 5's table row with fenable set to 0;
        // the full output is the failure message.
        assertTrue(r.changes.get(0).startsWith("~ t_fah_evt_disp_scheme {fid=5,") && r.changes.get(0).contains("fnumber=DS01")
                && r.changes.get(0).contains("fenable=0"), r.output);
    }
}
