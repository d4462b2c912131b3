/*
 * Tests ai_business_msgshow, which creates one field per flex field of a business voucher entry
 * and fills each field with a display value. open() seeds three assist types with different data
 * types and display properties, and one voucher entry, 11, holding a value for each flex field. It
 * passes the entry id as the info parameter, then clicks btnok.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class BussinessMessageEditTest {
    /**
     * info is passed as a long. Ids 0 and 12 match no seeded entry.
     */
    private static Runner.Result open(long info) {
        return Runner.run("{'data': {'bos_assistantdata_detail': [{'id': 61, 'number': 'R01', 'name': 'Retail'}],"
                + " 'bd_currency': [{'id': 15, 'number': 'CNY', 'name': 'Yuan'}],"
                + " 'ai_asstacttype': [{'id': 1, 'name': 'Channel', 'flexfiled': 'f1', 'datatype': '2', 'displayproperty': '3'},"
                + " {'id': 2, 'name': 'Currency', 'flexfiled': 'f2', 'datatype': '1', 'valuesource': 'bd_currency', 'displayproperty': '1'},"
                + " {'id': 3, 'name': 'Memo', 'flexfiled': 'f3', 'datatype': '3'}],"
                + " 'ai_bizvoucher': [{'id': 1, 'entryentity': [{'id': 11, 'subentryentity': [{'id': 111, 'flexfield': 'f1', 'value': '61'},"
                + " {'id': 112, 'flexfield': 'f2', 'value': '15'}, {'id': 113, 'flexfield': 'f3', 'value': 'urgent'}]}]}]},"
                + " 'open': {'form': 'ai_business_msgshow', 'params': {'info': {'long': " + info + "}}}, 'do': [{'click': 'btnok'}]}");
    }

    @Test
    void showsOneFieldPerFlexFieldWithItsDisplayValue() {
        Runner.Result r = open(11);
        // The display value depends on the type. f1 is assistant data with displayproperty 3 and
        // shows number:name, R01:Retail. f2 is base data with displayproperty 1 and shows only the
        // number, CNY. f3 is text and shows the raw value.
        assertEquals("ai_business_msgshow{id=0, f1=R01:Retail, f2=CNY, f3=urgent}", r.model);
        // Controls are created in flex-field order.
        assertEquals("createControlIndex: [f1, f2, f3]", r.actions.get(1));
        assertEquals(true, r.actions.get(0).contains("{\"id\":\"f2\",\"key\":\"f2\",\"name\":\"Currency\""), r.actions.get(0));
    }

    @Test
    void anEntryWithoutFlexValuesGivesAnEmptyForm() {
        // With no matching entry, close is the only action and no field is created.
        assertEquals(Arrays.asList("close"), open(0).actions);
        assertEquals(Arrays.asList("close"), open(12).actions);
    }
}
