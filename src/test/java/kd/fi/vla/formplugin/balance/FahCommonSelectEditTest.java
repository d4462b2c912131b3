/*
 * Opens the fah_commonselect form and checks which common dimensions it lists and what it returns.
 * Items come from the account table's comassist entries unless ASSISTANT_ITEMS JSON is passed, and
 * those named in hasselectvalue are left out. OK returns the picked numbers in pick order, or
 * shows an error when nothing is picked; with no items at all, the form reports an error on open.
 */
package kd.fi.vla.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahCommonSelectEditTest {
    /**
     * Account table 51 links all three dimensions and marks only 3000000041 as balance. The two
     * value-type-2 dimensions take their values from group 31.
     */
    private static final String DATA = "'data': {'bos_assistantdatagroup': [{'id': 31, 'number': 'G01'}],"
            + "'bd_comassist': [{'id': 3000000041, 'number': 'CA01', 'name': 'Customer', 'valuetype': '1', 'valuesource': 'bd_customer'},"
            + "  {'id': 3000000042, 'number': 'CA02', 'name': 'Project', 'valuetype': '2', 'assistanttype': 31},"
            + "  {'id': 3000000043, 'number': 'CA03', 'name': 'Region', 'valuetype': '2', 'assistanttype': 31}],"
            + "'bd_accounttable': [{'id': 51, 'number': 'T01', 'comassistentry': [{'comassist': 3000000041, 'isbalance': true},"
            + "  {'comassist': 3000000042}, {'comassist': 3000000043}]}]}";

    @Test
    void listsTheTablesDimensionsLeavingOutThoseAlreadyChosenAndReturnsPickedNumbers() {
        // 3000000043 is already chosen, so only CA01 and CA02 are listed; picking rows 1 and then
        // 0 returns CA02 before CA01.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_commonselect', 'params': {'accounttable': 51, 'hasselectvalue': '[3000000043]'}},"
                + " 'do': [{'selectrows': 'entryentity', 'rows': [1, 0]}, {'click': 'btn_ok'}]}");
        assertEquals(Arrays.asList("returnDataToParent: [\"CA02\",\"CA01\"]", "close"), r.actions);
        // A type 1 item fills valuesource from its source form, and a type 2 item fills
        // assistantvaluesource from its group.
        assertTrue(r.model.contains("number=CA01, name=Customer, type=1, valuesource=#bd_customer, isbalance=true"), r.model);
        assertTrue(r.model.contains("number=CA02, name=Project, type=2, assistantvaluesource=#31"), r.model);
        assertTrue(!r.model.contains("CA03"), r.model);
    }

    @Test
    void itemsPassedAsJsonWinOverTheTableAndOkNeedsASelection() {
        // The JSON items replace the table's dimensions even though accounttable is also passed,
        // so CA01 is absent. OK with nothing picked only shows an error.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_commonselect', 'params': {'accounttable': 51,"
                + " 'ASSISTANT_ITEMS': '[{\"id\":9,\"comassistnumber\":\"X9\",\"comassistname\":\"Nine\",\"valuesourcetype\":\"2\",\"valuesource\":\"31\"}]'}},"
                + " 'do': [{'click': 'btn_ok'}]}");
        assertEquals(Collections.singletonList("showErrorNotification: 请选择公共维度。"), r.actions);
        assertTrue(r.model.contains("number=X9, name=Nine") && !r.model.contains("CA01"), r.model);
    }

    @Test
    void withoutItemsOrTableItShowsAnError() {
        // Neither items nor a table is passed, so the error appears on open and no other action is
        // recorded.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_commonselect'}}");
        assertEquals(Collections.singletonList("showErrorNotification: 当前科目表未查询到符合的公共维度。"), r.actions);
    }
}
