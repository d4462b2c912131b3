/*
 * Checks the voucher account dialog in three ways: picking an account mapping whose factors take
 * bill fields, taking an account set from the condition dialog's callback, and switching to a
 * common mapping. Its OK returns JSON whose dataStr field holds the account settings. sourcetype
 * in that setting says which of mapping, conditionexp or common mapping supplied the account.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class VchAcctEditTest {
    /**
     * The returned action holds a JSON object whose dataStr is a JSON string, so the helper parses
     * twice.
     */
    private static JSONObject returned(Runner.Result r) {
        String ret = r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length());
        return JSON.parseObject(JSON.parseObject(ret).getString("dataStr"));
    }

    @Test
    void theOnlyMappingOfTheOrgAndChartIsPickedAndItsFactorsTakeBillFields() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("voucher-account.json");
        // Only mapping 501 fits the script's org and chart, so the F7 filter is limited to that id
        // and it is picked without a choice.
        assertTrue(r.actions.contains("setF7Filter: accountmap: [id in (501)]"), r.actions.toString());
        // The first combo item is an empty key and caption, allowing a factor source to be
        // cleared.
        assertTrue(r.actions.contains("setComboItems: ffactorsource: [=, customer=销售出库单.客户, material=物料明细.物料,"
                + " settlecustomer=结算明细.结算客户]"), r.actions.toString());
        // This error and a returned result are both expected from the one script run.
        assertTrue(r.actions.contains("showErrorNotification: 请检查科目影响因素来源，科目影响因素的来源字段不可为空。"));
        JSONObject accts = returned(r);
        assertEquals("mapping", accts.getString("sourcetype"));
        assertEquals(501L, accts.getLongValue("mappingid"));
        // factorMaps keeps the factor order, material first and customer second.
        JSONObject material = accts.getJSONArray("factorMaps").getJSONObject(0);
        assertEquals("bd_material", material.getString("factor"));
        assertEquals("material", material.getString("sourceFieldKey"));
        assertEquals("customer", accts.getJSONArray("factorMaps").getJSONObject(1).getString("sourceFieldKey"));
    }

    @Test
    void anAccountSetFromTheConditionDialogIsDescribedAndReturned() {
        JSONObject set = JSON.parseObject("{'items': [{'accountid': 11, 'accountNumber': '1122', 'acctName': 'Receivables'},"
                + " {'accountid': 12, 'accountNumber': '6001', 'acctName': 'Revenue'}]}");
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("dataStr", set.toJSONString());
        // Simulates the condition dialog closing: closed names the callback key and data carries
        // status plus the account set in dataStr as a string.
        JSONObject closed = new JSONObject();
        closed.put("closed", "expcondesc");
        closed.put("data", data.toJSONString());
        Runner.Result r = Runner.run("{'open': {'form': 'ai_vchacct', 'params': {'sourcebill': 'im_saloutbill', 'isevent': false}},"
                + " 'do': [" + closed.toJSONString() + ", {'click': 'btnok'}]}");
        // Each account is shown as its number followed by its name, and the accounts are joined by
        // a slash.
        assertTrue(r.model.contains("expcondesc=1122Receivables/6001Revenue"), r.model);
        JSONObject accts = returned(r);
        assertEquals("conditionexp", accts.getString("sourcetype"));
        // An account set from the condition dialog is flagged as hand input with "1".
        assertEquals("1", accts.getString("handinput"));
        assertEquals(2, accts.getJSONObject("vchTplAcccounts").getJSONArray("items").size());
    }

    @Test
    void switchingToCommonMappingPicksTheOnlyCommonMappingNotAnAccountMapping() {
        // Org 100 has one common mapping, 801, and one account map type, 501; switching the source
        // type must fill the common mapping field with 801.
        Runner.Result r = Runner.run("{'data': {'fah_valmap_typenew': [{'id': 801, 'number': 'M1', 'name': 'Map one', 'org': 100}],"
                + " 'ai_accountmaptype': [{'id': 501, 'number': 'MT01', 'name': 'Account map', 'createorg': 100}]},"
                + " 'open': {'form': 'ai_vchacct', 'params': {'sourcebill': 'im_saloutbill', 'isevent': false, 'orgid': 100}},"
                + " 'do': [{'set': 'sourcetype', 'value': 'commonmapping'}]}");
        assertTrue(r.model.contains("accountcommonmap=#801"), r.model);
    }
}
