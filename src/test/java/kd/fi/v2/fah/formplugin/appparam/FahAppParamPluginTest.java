/*
 * Drives the application parameter form through the Runner to check the profit-center confirm
 * flow. A Yes adds amount 1 to the multi-amount list and back-fills event line rules; a No clears
 * the flag and removes amount 1. The new-extended-data-model switch is also checked: it is locked,
 * and a change to it is refused, when the newclient setting is true.
 */
package kd.fi.v2.fah.formplugin.appparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahAppParamPluginTest {
    private static final String CONFIRM = "showConfirm: 利润中心记账启用并保存后将不允许关闭，并且事件规则利润中心金额配置将按原币金额默认设置，"
            + "请慎重选择。确认是否修改？ [OKCancel, callback enableprofitcenteramt]";
    /**
     * Rule 1 has no second amount or currency (both 0), while rule 2 already has 13 and 23.
     */
    private static final String RULES = "'sql': ['insert into t_fah_evtline_gen_rule (fentryid, famountid, fcurrencyid, famountid1, fcurrencyid1) values (1, 11, 21, 0, 0)',"
            + " 'insert into t_fah_evtline_gen_rule (fentryid, famountid, fcurrencyid, famountid1, fcurrencyid1) values (2, 12, 22, 13, 23)']";

    @Test
    void confirmedProfitCenterAddsAmountOneAndFillsTheRules() {
        Runner.Result r = Runner.run("{'context': {'org': 100, 'settings': {'appparam.fah.newclient': 'true',"
                + " 'appparam.gl.100.allowzeroamountgenentry': '1'}}, " + RULES + ", 'open': {'form': 'fah_appparam'},"
                + " 'do': [{'set': 'multiamt', 'value': ',0,'}, {'set': 'enableprofitcenteramt', 'value': true},"
                + " {'confirm': 'enableprofitcenteramt', 'answer': 'Yes'}, {'set': 'usenewextdatamodel', 'value': false}]}");
        // With newclient true, the switch is disabled on open, and setting it anyway raises the
        // error after the confirm.
        assertEquals(Arrays.asList("setEnable: false usenewextdatamodel", CONFIRM,
                "showErrorNotification: 不能修改系统参数“启用新外部数据模型”。"), r.actions);
        // Amount 1 is appended, so ,0, becomes ,0,1,. usenewextdatamodel stays true because the
        // change was refused, and allowzeroamountgenentry comes from the general ledger setting
        // for org 100.
        assertTrue(r.model.contains("usenewextdatamodel=true, enableprofitcenteramt=true, multiamt=,0,1,, allowzeroamountgenentry=1"), r.model);
        assertEquals(1, r.changes.size());
        // Only rule 1 is written, copying amount 11 and currency 21 into its empty second pair;
        // rule 2 keeps its own values.
        assertTrue(r.changes.get(0).contains("fentryid=1,") && r.changes.get(0).contains("famountid1=11")
                && r.changes.get(0).contains("fcurrencyid1=21"), r.changes.get(0));
    }

    @Test
    void declinedOrSwitchedOffRemovesAmountOneWithoutTouchingTheRules() {
        // There is no newclient setting here, so turning usenewextdatamodel off is accepted
        // without an error.
        Runner.Result r = Runner.run("{" + RULES + ", 'open': {'form': 'fah_appparam'},"
                + " 'do': [{'set': 'multiamt', 'value': ',0,1,3,'}, {'set': 'enableprofitcenteramt', 'value': true},"
                + " {'confirm': 'enableprofitcenteramt', 'answer': 'No'}, {'set': 'usenewextdatamodel', 'value': false}]}");
        assertEquals(Arrays.asList(CONFIRM), r.actions);
        // Declining resets the flag and removes 1 from ,0,1,3, which gives ,0,3,.
        assertTrue(r.model.contains("usenewextdatamodel=false, enableprofitcenteramt=false, multiamt=,0,3,"), r.model);
        assertTrue(r.changes.isEmpty());
    }
}
