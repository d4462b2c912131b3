/*
 * Checks the dispatch group editor, which receives a group as JSON, lets rules be picked for it
 * and returns the edited group to the scheme.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventDispatchSchemeEntryEditTest {
    /**
     * Two generation rules exist so that a pick can add 502 beside the stored 501.
     */
    private static final String DATA = "'data': {'fah_evt_gen_rule': [{'id': 501, 'number': 'R1', 'name': 'Receipt event'},"
            + " {'id': 502, 'number': 'R2', 'name': 'Fee event'}]}";

    /**
     * The group JSON goes in the PARAM_DISP_EN_DATA parameter, together with the source bill and a
     * flag that shows the no-event option.
     */
    private static String open(String group) {
        return "'open': {'form': 'fah_evt_disp_en', 'params': {'sourceBill': 'cas_recbill', 'show_not_create_evt': true,"
                + " 'PARAM_DISP_EN_DATA': '" + group + "'}}";
    }

    @Test
    void pickedRulesReplaceTheGroupsRulesAndReturnToTheScheme() {
        // The add-row click opens a rule picker filtered by the source bill; closing it with 502
        // and 501 replaces the stored list, so the save returns both in pick order.
        Runner.Result r = Runner.run("{" + DATA + ", " + open("{\"id\":901,\"number\":\"G1\",\"dispatchId\":5,\"valueZone\":\"cas_recbill\","
                + "\"targetEvtGenRules\":[501]}") + ", 'do': [{'click': 'btn_addrow'}, {'closed': 'event_rule', 'rows': [502, 501]},"
                + " {'op': 'btnsave'}]}");
        assertTrue(r.actions.get(1).contains("\"billFormId\":\"fah_evt_gen_rule\"")
                && r.actions.get(1).contains("\"filters\":\"[sourceentry = 'cas_recbill' and (group = 'cas_recbill')]\""), r.output);
        // The returned group adds notCreateEvt false, and its keys are in alphabetical order.
        assertEquals("returnDataToParent: {\"dispatchId\":5,\"id\":901,\"notCreateEvt\":false,\"number\":\"G1\","
                + "\"targetEvtGenRules\":[502,501],\"valueZone\":\"cas_recbill\"}", r.actions.get(3));
        assertTrue(r.model.contains("evtgenrule=#502, rule_name=Fee event}"), r.model);
    }

    @Test
    void aGroupWithoutRulesIsNotSavedUnlessItCreatesNoEvent() {
        // The group has no id and no rules.
        String group = "{\"dispatchId\":5,\"valueZone\":\"cas_recbill\"}";
        Runner.Result r = Runner.run("{" + DATA + ", " + open(group) + ", 'do': [{'op': 'btnsave'}]}");
        // With the no-event option off, saving without rules is refused and cancelled.
        assertEquals(Arrays.asList("setVisible: true not_create_evt", "invokeOperation: btnsave",
                "showTipNotification: 请新增事件规则分录。", "operationCancelled: btnsave"), r.actions);
        // With no-event on, adding a row is refused, but the save goes through and returns an
        // empty rule list.
        r = Runner.run("{" + DATA + ", " + open(group) + ", 'do': [{'set': 'not_create_evt', 'value': true},"
                + " {'click': 'btn_addrow'}, {'op': 'btnsave'}]}");
        assertEquals(Arrays.asList("setVisible: true not_create_evt", "showTipNotification: 开启不生成事件时，不能增行。",
                "invokeOperation: btnsave", "returnDataToParent: {\"notCreateEvt\":true,\"targetEvtGenRules\":[]}", "close"), r.actions);
    }
}
