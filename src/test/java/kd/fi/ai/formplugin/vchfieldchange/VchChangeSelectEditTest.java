/*
 * Checks the voucher field picker: fields already chosen by the caller are left out of the offer,
 * row clicks add to the selected list and remove drops an item. OK returns the picked fields as a
 * map from caption to field key, then closes. Business voucher editing offers a smaller field set.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class VchChangeSelectEditTest {
    @Test
    void offersTheFieldsNotYetChosenAndReturnsThePickedOnes() {
        // bookeddate is passed as already chosen, so the offer skips it; rows 0, 3 and 4 are then
        // clicked and edescription removed.
        Runner.Result r = Runner.run("{'open': {'form': 'ai_vchchangeselect', 'params': {'selectField': '[\"bookeddate\"]'}},"
                + " 'do': [{'row': 'entryentity', 'index': 0}, {'row': 'entryentity', 'index': 3}, {'row': 'entryentity', 'index': 4},"
                + " {'remove': 'edescription'}, {'click': 'btnok'}]}");
        assertTrue(r.model.contains("field=bizdate") && !r.model.contains("field=bookeddate"));
        assertEquals("selectedItems: f7selectedlistap: [bizdate=业务日期, edescription=摘要, ebizdate=分录业务日期]",
                r.actions("selectedItems").get(2));
        assertEquals("selectedItems: f7selectedlistap: [bizdate=业务日期, ebizdate=分录业务日期]", r.actions("selectedItems").get(3));
        // Keys of the returned map are captions and values are field keys.
        assertEquals(Arrays.asList("returnDataToParent: {\"业务日期\":\"bizdate\",\"分录业务日期\":\"ebizdate\"}", "close"),
                r.actions.subList(r.actions.size() - 2, r.actions.size()));
    }

    @Test
    void businessVoucherEditingOffersOnlyItsFieldsAndNothingPickedReturnsAnEmptyMap() {
        Runner.Result r = Runner.run("{'open': {'form': 'ai_vchchangeselect', 'params': {'selectField': '[\"ebizdate\"]',"
                + " 'usebizvoucheredit': true}}, 'do': [{'click': 'btnok'}]}");
        // Counting field= occurrences shows exactly two offered rows; ebizdate, already chosen, is
        // left out.
        assertEquals(2, r.model.split("field=").length - 1);
        assertTrue(r.model.contains("field=bizdate") && r.model.contains("field=edescription"));
        // With nothing picked, OK still returns an empty JSON object.
        assertEquals("returnDataToParent: {}", r.actions.get(0));
    }
}
