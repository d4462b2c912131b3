/*
 * Runs the common-dimension dialog from the accounting rule form and checks both its result and
 * the rule saved afterwards.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahComAssistSetPluginTest {

    @Test
    void aRequiredDimensionMustBeSetBeforeTheDimensionsGoBackToTheRule() {
        // The first OK runs before the required Customer dimension has a value, giving the
        // not-configured tip. Row 0 then receives the picked Customer field as branch 7101, and
        // the second OK returns exactly one result.
        Runner.Result r = Runner.run("{" + FahAcctRuleEditTest.DATA + ", 'do': [{'click': 'comassist'}, {'child': ["
                + " {'click': 'btnok'}, {'row': 'entryentity', 'index': 0},"
                + " {'closed': 'comassistcfgdisplay', 'data': {'dynFldDesc': 'AR bill.Customer', 'dynFldVal': {'branchId': 7101,"
                + "  'fieldValueSetList': [{'id': 7101, 'getValueType': 'SOURCE_FIELD', 'textValue': 'customer'}]}},"
                + "  'base64': {'dynFldVal': 'kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData'}},"
                + " {'click': 'btnok'}]}, {'op': 'savenew'}]}");
        assertTrue(r.actions.contains("[fah_comassist_set] showTipNotification: “Customer”公共维度未配置，请检查。"), r.output);
        assertTrue(r.actions("[fah_comassist_set] returnDataToParent: {\"dynFldDesc\":\"已设置\"").size() == 1, r.output);
        // The rule row shows a fixed summary text instead of the field name, keyed by branch id
        // 7101.
        assertTrue(r.model.contains("comassist=已设置, comassistid=7101,"), r.model);
        assertTrue(r.model.contains("\"comAssist\":7101,"), r.model);
        // The saved JSON carries that branch id together with group id 81.
        assertTrue(r.model.contains("\"comAssistGrpId\":81,"), r.model);
    }
}
