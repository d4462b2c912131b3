/*
 * The OK button of the fah_evt_rule_dyn dialog returns the edited rule only when its number and
 * name pass checks. The rule arrives as JSON in the 'data' param, and unsaved rules arrive in
 * 'eventRuleDynDTOMap'. The number must be free among both of those and the stored rules, and must
 * use only letters, digits and underscores. After a returned rule the dialog closes; otherwise it
 * stays open with a tip.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEvtRuleDynPluginTest {
    private static final String OPEN = "'data': {'fah_evt_gen_rule': [{'id': 11, 'number': 'r_used', 'name': 'Used', 'masterid': 11}]},"
            + " 'open': {'form': 'fah_evt_rule_dyn', 'params': {'data': '{\"id\": 12, \"number\": \"R12\", \"name\": {\"zh_CN\": \"Rule 12\"}}',"
            + " 'eventRuleDynDTOMap': '{\"13\": {\"id\": 13, \"number\": \"R13\"}}'}}";

    @Test
    void okReturnsTheRuleWithItsIdOnceTheNumberIsFree() {
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'set': 'number', 'value': 'R14'}, {'click': 'btn_ok'}]}");
        // The returned JSON keeps id 12 and the name object, with number replaced by R14.
        assertEquals(Arrays.asList("returnDataToParent: {\"id\":12,\"name\":{\"zh_CN\":\"Rule 12\"},\"number\":\"R14\"}", "close"), r.actions);
    }

    @Test
    void numbersTakenByUnsavedOrStoredRulesOrMalformedKeepTheDialogOpen() {
        // R13 is held by an unsaved rule in the map, and R_USED clashes with the stored r_used
        // despite the case difference. 'a-b' has a hyphen. R12 is the rule's own number and
        // passes, but the name was emptied.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'set': 'number', 'value': 'R13'}, {'click': 'btn_ok'},"
                + " {'set': 'number', 'value': 'R_USED'}, {'click': 'btn_ok'}, {'set': 'number', 'value': 'a-b'}, {'click': 'btn_ok'},"
                + " {'set': 'number', 'value': 'R12'}, {'set': 'name', 'value': ''}, {'click': 'btn_ok'}]}");
        assertEquals(Arrays.asList("showTipNotification: 编码已被事件规则占用，请重新输入。",
                "showTipNotification: 编码已被事件规则占用，请重新输入。",
                "showTipNotification: 编码只能由字母、数字和下划线组成。",
                "showTipNotification: 请先填写名称。"), r.actions);
    }
}
