/*
 * Opens the fah_vla_merge_field picker for structure 21 and checks which field ids it returns on
 * OK. Only entries with source type 2 are listed. Ids passed in selectfieldids are picked again,
 * and unknown ids are dropped. Without a structure id the grid stays empty and an empty list comes
 * back.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahVlaMergeFieldPluginTest {
    /**
     * Entry 211 has source type 1 and must be left out, while 212 and 213 are the two listed
     * fields.
     */
    private static final String DATA = "'data': {'fah_vla_struc': [{'id': 21, 'number': 'S01', 'entryentity': ["
            + "{'id': 211, 'number': 'fcustomer', 'name': 'Customer', 'fieldsrctype': '1'},"
            + "{'id': 212, 'number': 'fdebit', 'name': 'Debit', 'fieldsrctype': '2', 'datatype': '3'},"
            + "{'id': 213, 'number': 'fcredit', 'name': 'Credit', 'fieldsrctype': '2', 'datatype': '3'}]}]}";

    @Test
    void listsTheChannelFieldsAndReturnsThePickedIdsInSelectionOrder() {
        // Rows are picked as 1 and then 0, so 213 comes before 212: the result follows selection
        // order, not grid order.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_vla_merge_field', 'params': {'strucid': 21}},"
                + " 'do': [{'selectrows': 'entryentity', 'rows': [1, 0]}, {'click': 'btnok'}]}");
        assertEquals(Arrays.asList("returnDataToParent: [213,212]", "close"), r.actions);
        assertTrue(r.model.contains("name=Debit, number=Debit, datatype=3, fieldsrc=2, srcentryid=212}"), r.model);
        assertTrue(!r.model.contains("Customer"), r.model);
    }

    @Test
    void theFieldsChosenBeforeArePickedAgain() {
        // Id 299 is not an entry of the structure, so only 213 is returned.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_vla_merge_field', 'params': {'strucid': 21, 'selectfieldids': '[213, 299]'}},"
                + " 'do': [{'click': 'btnok'}]}");
        assertEquals(Arrays.asList("returnDataToParent: [213]", "close"), r.actions);
    }

    @Test
    void withoutAModelTheGridStaysEmptyAndNothingPickedReturnsAnEmptyList() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_vla_merge_field'}, 'do': [{'click': 'btnok'}]}");
        assertEquals(Arrays.asList("returnDataToParent: []", "close"), r.actions);
        assertTrue(!r.model.contains("entryentity="), r.model);
    }
}
