/*
 * Replays the scripted bill-type-wide accounting rule session through the Runner and checks the
 * field value editor it opens, the saved configuration and the publish checks. The other two tests
 * first edit the parsed script with fastjson. One disables the bill registration and drops the
 * steps; the other rewrites a line's account value before a single save.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class FahAcctRuleUniversalPluginTest {
    private static final String SCRIPT = "acct-rule-universal.json";

    @Test
    void theRulesOfTheBillTypeAreEditedAndSavedAsOneSetting() throws IOException {
        Runner.Result r = Runner.run(FahAcctRuleUniversalListTest.script(SCRIPT));
        // The fcreator value editor opens as a modal for bill ar_finarbill, source page
        // fah_acctrule and rule 500. It lists its allowed value functions and uses fcreator as the
        // close callback.
        assertTrue(r.actions.contains("showForm: {\"formId\":\"fah_dyn_getvalue\",\"showType\":\"Modal\",\"status\":\"ADDNEW\","
                + "\"customParams\":{\"billType\":\"ar_finarbill\",\"condition_usage\":\"3\",\"dyn_param\":\"{\\\"RefField_srcBillEntry\\\":"
                + "\\\"ar_finarbill\\\",\\\"RefField_srcBillType\\\":\\\"ar_finarbill\\\"}\",\"dyn_param_target_field\":8,\"enablefunctions\":"
                + "\"[\\\"CONSTANT\\\",\\\"BILL_FIELD\\\",\\\"EXPRESSION\\\",\\\"MAPPING\\\",\\\"CUST_RULE\\\",\\\"RELATION\\\",\\\"REFERENCE_FIELD\\\","
                + "\\\"PRESET_SYS_FIELD\\\",\\\"CONDITION_EXTRACT\\\"]\",\"entryNumber\":\"ar_finarbill\",\"sourceBill\":\"ar_finarbill\","
                + "\"sourcePage\":\"fah_acctrule\",\"sourcePageField\":\"fcreator\",\"sourcePageId\":500},\"closeCallBack\":\"fcreator\"}"), r.output);
        // event rule 301 has no accounting purpose, so no rule line can be added to it
        assertEquals(1, r.actions("showTipNotification: 请先选择核算目的。").size(), r.output);
        assertTrue(r.actions.contains("saved: fah_acctrule_universal 900"), r.output);
        // Everything from cfgjson on is the saved configuration.
        String cfg = r.model.substring(r.model.indexOf("cfgjson="));
        // The saved configuration holds the rule lines, voucher creator 8101 and registered bill
        // 11 with its org field.
        assertTrue(cfg.contains("\"evtRuleLines\":[{\"amount1\":0,"), cfg);
        assertTrue(cfg.contains("\"vchCreator\":8101"), cfg);
        assertTrue(cfg.contains("\"regBillId\":11,\"srcBillOrgField\":\"org\""), cfg);
        // The line's amount and currency fields show their names next to ids 9001 and 9002.
        assertTrue(r.model.contains("entry_amount=金额, entry_amountid=9001, entry_currency=币别, entry_currencyid=9002"), r.model);
        // a custom data plugin must be named, and must be a kd. class
        assertEquals(Arrays.asList("showTipNotification: 启用第三方取数插件的情况下,【第三方取数插件】不允许为空。",
                "operationCancelled: publish", "invokeOperation: publish", "showTipNotification: 第三方取数插件非法。",
                "operationCancelled: publish"), r.actions.subList(r.actions.size() - 5, r.actions.size()));
    }

    @Test
    void aBillTypeThatIsNotRegisteredCannotBeSaved() throws IOException {
        JSONObject script = JSON.parseObject(FahAcctRuleUniversalListTest.script(SCRIPT));
        // Disabling the first registered bill row and dropping the steps leaves only the form
        // opening to check.
        script.getJSONObject("data").getJSONArray("fah_regbill").getJSONObject(0).put("enable", "0");
        script.remove("do");
        Runner.Result r = Runner.run(script.toJSONString());
        // Save and publish are disabled, the tip is shown, and the three flex panels are hidden.
        assertTrue(r.actions.contains("setEnable: false bar_save,bar_publish"), r.output);
        assertTrue(r.actions.contains("showTipNotification: 来源单据未注册或已禁用，请检查单据接入注册列表。"), r.output);
        assertTrue(r.actions.contains("setVisible: false event_flex,acct_flex,bizdim_flex"), r.output);
    }

    @Test
    void aLineWhoseAccountMappingIsGoneKeepsItsIdentityWhenSaved() throws IOException {
        JSONObject script = JSON.parseObject(FahAcctRuleUniversalListTest.script(SCRIPT));
        JSONObject rule = script.getJSONObject("data").getJSONArray("fah_acctrule").getJSONObject(0);
        // The line's account value now reads through mapping 999 instead of the org field.
        rule.put("cfgjson", rule.getString("cfgjson").replace("'getValueType':'SOURCE_FIELD','textValue':'org'",
                "'getValueType':'MAPPING','fieldValueSetEntry':[{'mappingId':999}]"));
        // The script's steps are replaced by a single save.
        script.put("do", JSON.parseArray("[{'op': 'save'}]"));
        Runner.Result r = Runner.run(script.toJSONString());
        assertTrue(r.actions.contains("saved: fah_acctrule_universal 900"), r.output);
        // The line still carries event line rule 31 in the model, and evtLineId 31 in the saved
        // configuration.
        assertTrue(r.model.contains("eventrulelineid=31"), r.model);
        String cfg = r.model.substring(r.model.indexOf("cfgjson="));
        assertTrue(cfg.contains("\"evtLineId\":31,"), cfg);
    }
}
