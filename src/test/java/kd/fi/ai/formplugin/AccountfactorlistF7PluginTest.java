/*
 * Tests the factor picker. It builds one tree of base data grouped by cloud and app and another of
 * auxiliary data, lets rows be picked from both, searches, and returns the chosen factors to the
 * parent form.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AccountfactorlistF7PluginTest {
    @Test
    void factorsArePickedFromBothTreesAndReturned() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("factor-picker.json");
        // clouds hold their master apps; the extension app's entities are listed under its master
        assertEquals("addNode: treeview: 1(基础资料)[1(Finance cloud)[11(Base data)], 2(Supply cloud)[21(Inventory)]]", r.actions.get(0));
        // The auxiliary tree keys its cloud node as base_1, which keeps it apart from cloud node 1
        // of the base data tree.
        assertEquals("addNode: treeview: 2(辅助资料)[base_1(Finance cloud)[31(颜色)[32(色调)]]]", r.actions.get(1));
        // Base data items are keyed by entity number and auxiliary items by id.
        assertEquals("selectedItems: f7selectedlistap: [bd_customer=客户, bd_warehouse=仓库, 31=颜色]", r.actions.get(9));
        // The return gives base data fbdtype "0" and auxiliary data "1"; bd_customer, selected at
        // action 9, is no longer in the return.
        assertEquals("returnDataToParent: [{\"fbdtype\":\"0\",\"fsrcentityname\":\"仓库\",\"fsrcentitynumber\":\"bd_warehouse\"},"
                + "{\"fbdtype\":\"1\",\"fsrcentityname\":\"颜色\",\"fsrcentitynumber\":\"31\"}]", r.actions.get(r.actions.size() - 2));
        // the search narrowed the base data rows to the warehouse, which stays selected
        assertTrue(r.model.contains("entryentity=[entryentity{id=0, seq=1, fseq=1, name=仓库,"), r.model);
        assertEquals("selectRows: entryentity: [0]", r.actions.get(r.actions.size() - 3));
    }

    @Test
    void clickingAChosenRowAgainDropsItAndNothingChosenReturnsAnEmptyList() {
        // A minimal fixture of one cloud, one app and one entity gives a single row at index 0.
        Runner.Result r = Runner.run("{'data': {'bos_devportal_bizcloud': [{'id': 1, 'name': 'C'}], 'bos_devportal_bizapp': [{'id': 11,"
                + " 'name': 'A', 'bizcloud': 1}], 'bos_entityobject': [{'id': 'bd_customer', 'name': 'Customer', 'modeltype':"
                + " 'BaseFormModel', 'bizappid': 11}]}, 'open': {'form': 'ai_accountfactorlistf7'}, 'do': [{'row': 'entryentity',"
                + " 'index': 0}, {'row': 'entryentity', 'index': 0}, {'click': 'btnok'}]}");
        // After the second click on the same row, the second selection update is empty.
        assertEquals("selectedItems: f7selectedlistap: []", r.actions("selectedItems").get(1));
        // With nothing chosen, btnok still returns, with an empty list.
        assertEquals("returnDataToParent: []", r.actions.get(r.actions.size() - 2));
    }
}
