/*
 * Edits event rule 11 in the fah_evt_gen_rule form. The test covers new dimensions, amount
 * picking, the multi-amount confirmation, relation checks, disabling and saving the rule settings
 * as JSON. DATA stops inside the fah_evt_gen_rule array, so each test appends "]}" or another rule
 * before the closing brackets. OPEN opens rule 11 in EDIT status.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventRulePluginTest {
    /**
     * Line type 41 uses dimension group 61, but its dimextract maps only 801, so dimension 802
     * (REGION) counts as new on opening. Only line type 41 has allow_forwardacct. Rule 11's
     * cfgjson reads e_receivableamt through branch 1001, which both lines use as entry_amountid.
     */
    private static final String DATA = "'context': {'settings': {'appparam.fah.multiamt': ',1,'}},"
            + " 'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单'}],"
            + " 'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'enable': '1', 'srcbillorgfield': 'org', 'keyfieldentry': [{'srcbilldatefieldnum': 'auditdate'}]}],"
            + " 'ai_asstacttype': [{'id': 71, 'number': 'CUST', 'name': 'Customer', 'datatype': '1'}, {'id': 72, 'number': 'REGION', 'name': 'Region', 'datatype': '3'}],"
            + " 'fah_biz_dim_combine': [{'id': 61, 'number': 'G1', 'name': 'Sales dims', 'entryentity': [{'bizdimtype': 71, 'diminnerid': 801, 'isenabled': true,"
            + "   'isrequired': true}, {'bizdimtype': 72, 'diminnerid': 802, 'isenabled': true}]}],"
            + " 'fah_evt_linetype': [{'id': 41, 'number': 'LT1', 'bizdimgrp': 61, 'allow_forwardacct': true}, {'id': 42, 'number': 'LT2'}],"
            + " 'fah_evt_gen_rule': [{'id': 11, 'number': 'R11', 'name': 'Receipts', 'group': 'cas_recbill', 'sourceentry': 'entry', 'bizorg': 'org', 'enable': '1',"
            + "   'cfgjson': '{\"collections\":{\"values\":[{\"branchId\":1001,\"fieldValueSetList\":[{\"id\":1001,\"getValueType\":\"SOURCE_FIELD\",\"textValue\":\"e_receivableamt\"}]}]}}',"
            + "   'evtrule_line': [{'entry_linetype': 41, 'entry_amountid': 1001, 'entry_amount': 'Amount', 'bizdim': 61, 'dimextract': [{'sub_bizdim': 71, 'diminnerid': 801}]},"
            + "   {'entry_linetype': 42, 'entry_amountid': 1001}]}";
    private static final String OPEN = "'open': {'form': 'fah_evt_gen_rule', 'status': 'EDIT', 'pk': 11}";

    @Test
    void editingARuleAddsNewDimensionsPicksAmountsAndSavesTheSettingsAsJson() {
        Runner.Result r = Runner.run("{" + DATA + "]}, " + OPEN + ", 'do': [{'row': 'evtrule_line', 'index': 0},"
                + " {'closed': 'entry_amount', 'data': {'dynFldDesc': '实收金额', 'dynFldVal': {'branchId': 1003,"
                + "   'fieldValueSetList': [{'id': 1003, 'getValueType': 'SOURCE_FIELD', 'textValue': 'actrecamt'}]}},"
                + "  'base64': {'dynFldVal': 'kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData'}},"
                + " {'confirm': 'MULTI_AMT_UPDATE_CONFIRM_CALL_BACK', 'answer': 'Yes'},"
                + " {'click': 'relation'}, {'item': 'bar_disable'}, {'item': 'bar_disable'}, {'op': 'save'}]}");
        // The notice names line type LT1, group G1 and the missing REGION dimension, and ends with
        // a newline.
        assertTrue(r.actions.contains("showTipNotification: 事件行类型“【LT1,】”对应的业务维度组合“【G1,Sales dims】”下新增了业务维度“【REGION,Region】”，请维护字段取值。\n"), r.output);
        assertTrue(r.actions.contains("setComboItems: sourceentry: [cas_recbill=收款单, entry=收款明细, fee=费用明细]"), r.output);
        // The relation dialog receives the newly picked actrecamt as sourcefield, not the stored
        // e_receivableamt.
        assertTrue(r.actions.contains("showForm: {\"formId\":\"fah_evt_relationset\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"customParams\":"
                + "{\"evtruleId\":11,\"linetype\":41,\"sourcebill\":\"cas_recbill\",\"sourcefield\":\"actrecamt\"},\"closeCallBack\":\"relation\"}"), r.output);
        // The second disable reports the rule is already disabled. Save still succeeds after the
        // licence notice.
        assertEquals(Arrays.asList("showSuccessNotification: 禁用成功。", "showTipNotification: 规则已禁用，无需禁用。", "invokeOperation: save",
                "showTipNotification: 没有会计事件库模块许可，请先购买许可。", "saved: fah_evt_gen_rule 11"),
                r.actions.subList(r.actions.size() - 5, r.actions.size()));
        String line = r.changes.stream().filter(c -> c.contains("t_fah_evtline_gen_rule") && c.contains("fseq=1")).findFirst().orElse("");
        // After the Yes answer, both amount id columns on line seq 1 hold 1003.
        assertTrue(line.contains("famountid=1003, famountid1=1003") && line.contains("fentry_amount=实收金额, fentry_currency=币种"), line);
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("fdiminnerid=802")), r.changes.toString());
        // The saved header is disabled, and its cfgjson now carries actrecamt.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("fenable=0") && c.contains("\"textValue\":\"actrecamt\"")), r.changes.toString());
    }

    @Test
    void aRelationNeedsAForwardLineTypeAndNoRuleAlreadyLinkingBack() {
        Runner.Result r = Runner.run("{" + DATA + ", {'id': 12, 'number': 'R12', 'name': 'Fees', 'group': 'cas_recbill',"
                + " 'evtrule_line': [{'entry_linetype': 41, 'relationentity': [{'evtrule_rel': 11}]}]}]}, " + OPEN + ","
                + " 'do': [{'row': 'evtrule_line', 'index': 1}, {'click': 'relation'}, {'row': 'evtrule_line', 'index': 0}, {'click': 'relation'}]}");
        assertEquals(Arrays.asList("showTipNotification: 只允许开启【关联携带科目】参数的事件行类型设置关联关系。",
                "showTipNotification: 该事件行类型已被事件规则（R12，Fees）设置为关联关系携带，不允许再关联其它事件规则。"),
                r.actions.subList(r.actions.size() - 2, r.actions.size()));
    }
}
