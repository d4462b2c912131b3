/*
 * Exercises the amount dialog opened from the accounting rule form. Each scenario follows the same
 * order: click the first line's amount field, play the given steps inside the child dialog, then
 * save the rule with savenew. Dialog actions carry the fah_amountset prefix, so assertions can
 * tell them from the rule form's own actions, and the model and output show what the save stored.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahAmountSetTest {

    /** The rule form opens the amount dialog of its first line; the dialog's steps run in it, then the rule is saved. */
    private static Runner.Result run(String dialogSteps) {
        // The rule form's records come from the shared DATA of FahAcctRuleEditTest. The caller's
        // steps are spliced into the child list as they are, so they must be comma-separated step
        // objects.
        return Runner.run("{" + FahAcctRuleEditTest.DATA + ", 'do': [{'click': 'amount_base'}, {'child': [" + dialogSteps + "]},"
                + " {'op': 'savenew'}]}");
    }

    @Test
    void theOriginalAmountFieldBringsItsCurrencyAndRateOneBackToTheRule() {
        // The first OK runs before any amount is picked and gives the base-currency error. The
        // closed step then feeds the picker's result, branch 7001 reading the source field amount,
        // with the base64 entry naming the class dynFldVal is carried as. The second OK is
        // expected to return once.
        Runner.Result r = run("{'click': 'btnok'},"
                + " {'closed': 'amount', 'data': {'dynFldDesc': 'AR bill.Amount', 'dynFldVal': {'branchId': 7001,"
                + "  'fieldValueSetList': [{'id': 7001, 'getValueType': 'SOURCE_FIELD', 'textValue': 'amount'}]}},"
                + "  'base64': {'dynFldVal': 'kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData'}},"
                + " {'click': 'btnok'}");
        assertTrue(r.actions.contains("[fah_amountset] showErrorNotification: 请按要求填写“本位币币种”。"), r.output);
        // Once a source field fills the amount, the rate field is disabled.
        assertTrue(r.actions.contains("[fah_amountset] setEnable: false exchangerate"), r.output);
        assertEquals(1, r.actions("[fah_amountset] returnDataToParent: ").size(), r.output);
        // The rule row gains the picked description and branch id 7001 together with currency and
        // rate ids. The saved JSON stores the rate as the constant value 1.
        assertTrue(r.model.contains("amount_base=AR bill.Amount, amount_baseid=7001, currencyid=100003, exchangerateid=100004"), r.model);
        assertTrue(r.model.contains("\"amount\":7001,\"amountreverse\":false"), r.model);
        assertTrue(r.model.contains("\"currency\":100003,"), r.model);
        assertTrue(r.model.contains("\"constantValue\":\"1\",\"enableMapFailedDef\":false,\"fieldValueSetEntry\":[],"
                + "\"getValueType\":\"CONSTANT_VALUE\""), r.model);
    }

    @Test
    void clearingTheAmountDropsItsRateAndLeavesTheRuleAsItWas() {
        // Here the amount is cleared and the dialog closed without OK, so the dialog returns
        // nothing.
        Runner.Result r = run("{'closed': 'amount', 'data': {'dynFldDesc': 'AR bill.Amount', 'dynFldVal': {'branchId': 7001,"
                + "  'fieldValueSetList': [{'id': 7001, 'getValueType': 'SOURCE_FIELD', 'textValue': 'amount'}]}},"
                + "  'base64': {'dynFldVal': 'kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData'}},"
                + " {'set': 'amount', 'value': ''}, {'close': true}");
        // Clearing the amount enables the rate field again.
        assertTrue(r.actions.contains("[fah_amountset] setEnable: true exchangerate"), r.output);
        assertTrue(r.actions("[fah_amountset] returnDataToParent").isEmpty(), r.output);
        // The saved rule keeps amount 0 next to account 8001.
        assertTrue(r.model.contains("{\"account\":8001,\"amount\":0,"), r.model);
    }
}
