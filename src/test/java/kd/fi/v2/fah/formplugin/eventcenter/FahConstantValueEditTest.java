/*
 * Checks the constant-value dialog for a basedata constant and for an amount constant that
 * survives a reopen.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahConstantValueEditTest {

    @Test
    void aBaseDataConstantComesBackWithItsEntityAndName() {
        Runner.Result r = GroupFScripts.run("constant-value");
        // The entity lookup is limited to BaseFormModel entities and excludes bd_currency_ext, and
        // its result comes back through the basedatafield callback.
        assertTrue(r.actions.contains("showLookup: bos_entityobject [modeltype = 'BaseFormModel' and (number not in (bd_currency_ext))]"
                + " callback basedatafield"), r.output);
        // A basedata constant returns its entity, the record id and a name made of the entity
        // caption, a colon and the record name.
        assertTrue(r.actions.contains("returnDataToParent: {\"baseProp\":\"bd_currency\",\"dataType\":\"BaseProp\",\"name\":\"币别：美元\",\"value\":16}"), r.output);
        // The text area keeps the line breaks between A, B and C.
        assertTrue(r.model.contains("textareafield=A\nB\nC"), r.model);
    }

    @Test
    void anAmountConstantComesBackWithItsValueAndKeepsItWhenReopened() {
        // Data type 4 maps to Amount, so the returned JSON holds dataType Amount and the decimal
        // 12.5.
        Runner.Result r = Runner.run("{'open': {'form': 'fah_constant_value', 'params': {}}, 'do': [{'set': 'datatype', 'value': '4'},"
                + " {'set': 'decimalfield', 'value': 12.5}, {'click': 'btnok'}]}");
        assertTrue(r.actions.contains("returnDataToParent: {\"dataType\":\"Amount\",\"value\":12.5}"), r.output);
        // Passing the returned JSON back as the value parameter restores the dialog, so a bare OK
        // returns the same JSON.
        r = Runner.run("{'open': {'form': 'fah_constant_value', 'params': {'value': '{\"dataType\":\"Amount\",\"value\":12.5}'}},"
                + " 'do': [{'click': 'btnok'}]}");
        assertTrue(r.actions.contains("returnDataToParent: {\"dataType\":\"Amount\",\"value\":12.5}"), r.output);
    }
}
