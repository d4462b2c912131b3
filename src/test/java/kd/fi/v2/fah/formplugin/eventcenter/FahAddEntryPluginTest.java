/*
 * Drives the add-entry dialog through the Runner script host with three seeded line types and two
 * preset ids, then checks the recorded UI actions and the dumped form model.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahAddEntryPluginTest {

    @Test
    void okNeedsARowAndReturnsTheLineTypesOfTheSelectedRows() {
        // The first OK comes with no row selected, so it yields only the select-a-row tip. Picking
        // indexes 1 then 0 makes the second OK return ids in pick order, 13 before 11, and then
        // close.
        Runner.Result r = Runner.run("{'data': {'fah_evt_linetype': [{'id': 11, 'number': 'L01', 'name': 'Receivable'},"
                + " {'id': 12, 'number': 'L02', 'name': 'Revenue'}, {'id': 13, 'number': 'L03', 'name': 'Tax'}]},"
                + " 'open': {'form': 'fah_acctrule_addentry', 'params': {'acct_add_addEntryTypes': [13, 11]}},"
                + " 'do': [{'click': 'btnok'}, {'row': 'entryentity', 'index': [1, 0]}, {'click': 'btnok'}]}");
        assertEquals(Arrays.asList("showTipNotification: 请先选择行。", "returnDataToParent: [13,11]", "close"), r.actions);
        // The grid lists 11 on the first row and 13 on the second although the parameter gave 13
        // first, and 12 does not appear between them.
        assertTrue(r.model.contains("evtlinetypeid=11, evtlinetypenum=L01, evtlinetypename=Receivable}, entryentity{id=0, seq=2,"
                + " evtlinetypeid=13"), r.model);
    }
}
