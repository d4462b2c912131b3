/*
 * Exercises the event generation rule list. The tests run disable, delete, new, export, import and
 * the two copy items against rules seeded in DATA, which already includes the 'open' section. The
 * tree nests registered bills under cloud and app, and a bill whose registration names an event
 * class goes under an extra evtclass node. Per-rule failures are collected into one
 * operation-result dialog with success and failure counts.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventGenRuleListTest {
    /**
     * Rule 11 is enabled. Rule 12 is disabled and referenced by accounting rule AR12. Rule 13 is
     * disabled and marked issystem '1'. Only ar_finarbill's registration carries evtclass 1.
     */
    private static final String DATA = "'data': {'bos_devportal_bizcloud': [{'id': 'FI', 'number': 'FI', 'name': '财务云'}],"
            + " 'bos_devportal_bizapp': [{'id': 'cas', 'name': '出纳', 'bizcloud': 'FI'}, {'id': 'fah_evtlib', 'name': '会计事件库', 'bizcloud': 'FI'}],"
            + " 'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单', 'bizappid': 'cas'},"
            + " {'id': 'ar_finarbill', 'number': 'ar_finarbill', 'name': '应收事件单', 'bizappid': 'fah_evtlib'}],"
            + " 'ai_eventclass': [{'id': 1, 'name': 'Model A'}],"
            + " 'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'enable': '1'}, {'id': 2, 'srcbilltype': 'ar_finarbill', 'enable': '1', 'evtclass': 1}],"
            + " 'fah_evt_linetype': [{'id': 41, 'number': 'LT1'}],"
            + " 'fah_evt_gen_rule': [{'id': 11, 'number': 'R11', 'name': 'Receipts', 'group': 'cas_recbill', 'sourceentry': 'entry', 'enable': '1',"
            + "   'evtrule_line': [{'entry_linetype': 41}]}, {'id': 12, 'number': 'R12', 'group': 'cas_recbill', 'enable': '0'},"
            + "  {'id': 13, 'number': 'R13', 'group': 'ar_finarbill', 'sourceentry': 'ar_finarbill', 'enable': '0', 'issystem': '1'}],"
            + " 'fah_acctrule': [{'id': 21, 'number': 'AR12', 'eventrule': 12}]}, 'open': {'list': 'fah_evt_gen_rule'}";

    @Test
    void theTreeGroupsRegisteredBillsAndSwitchingOrDeletingReportsPerRule() {
        // Disabling 11 and 12 gives one success and one "already disabled". Deleting 12 and 13
        // fails for both: one is referenced and the other is a system rule. evtclass_1 is not a
        // bill node, so the 'new' step is cancelled.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'select': [11, 12]}, {'item': 'tbldisable'}, {'select': [12, 13]}, {'op': 'delete'},"
                + " {'node': 'evtclass_1'}, {'op': 'new'}]}");
        // ar_finarbill sits under the node evtclass_1(Model A) inside its app, while cas_recbill
        // sits directly under its app.
        assertEquals("addNode: treeview: 1(已注册接入的单据列表)[FI(财务云)[fah_evtlib(会计事件库)[evtclass_1(Model A)[ar_finarbill(应收事件单)]],"
                + " cas(出纳)[cas_recbill(收款单)]]]", r.actions.get(0));
        assertTrue(r.actions.contains("setCellFieldValue: srcentryname row 0: 收款明细"), r.output);
        assertTrue(r.actions.contains("showForm: {\"formId\":\"bos_operationresult\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"customParams\":"
                + "{\"errorMsg\":[\"R12：规则已禁用，无需禁用。\"],\"title\":\"共“2”条数据，“禁用”成功“1”条，失败“1”条。\"}}"), r.output);
        assertTrue(r.actions.contains("showForm: {\"formId\":\"bos_operationresult\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"customParams\":"
                + "{\"errorMsg\":[\"R12：此事件规则已被核算规则引用，无法删除。\",\"R13：不能删除系统预置的事件规则。\"],"
                + "\"title\":\"共“2”条数据，“删除”成功“0”条，失败“2”条。\"}}"), r.output);
        assertEquals(Arrays.asList("invokeOperation: new", "showTipNotification: 请选择明细节点的“单据类型”新增“事件规则”。", "operationCancelled: new"),
                r.actions.subList(r.actions.size() - 3, r.actions.size()));
        // Only R13's group, ar_finarbill, lies under evtclass_1, and exactly one row is expected
        // after that click.
        assertEquals(1, r.rows.size());
    }

    @Test
    void anExportedRuleImportsBackAndCopiesNeedAnAccountingRuleOnlyWithIt() {
        // Rule 11 is exported, and the downloaded file's URL is uploaded back as an import.
        // 'tblcopy2' fails because no accounting rule references rule 11. 'tblcopy' then opens the
        // copy in EDIT with pk 100007.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'node': 'cas_recbill'}, {'select': [11]}, {'op': 'export'},"
                + " {'upload': 'toolbarap', 'urls': ['tempfile/download.do?id=1&name=fah_evt_gen_rule.json']}, {'item': 'tblcopy2'}, {'item': 'tblcopy'}]}");
        assertEquals(Arrays.asList("invokeOperation: export", "download: tempfile/download.do?id=1&name=fah_evt_gen_rule.json",
                "showSuccessNotification: 已迁入1条事件规则。", "invokeOperation: refresh", "error: 事件规则(Receipts)没有配置对应的核算规则。",
                "showForm: {\"formId\":\"fah_evt_gen_rule\",\"showType\":\"MainNewTabPage\",\"status\":\"EDIT\",\"pkId\":100007}"),
                r.actions.subList(r.actions.size() - 6, r.actions.size()));
        // The copy keeps the source number with "_copy" appended.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("fnumber=R11_copy")), r.changes.toString());
        // The import message is also written to a stored row, not only shown as a notification.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("fmessage=已迁入1条事件规则。")), r.changes.toString());
    }
}
