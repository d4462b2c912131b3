/*
 * Checks the ai_repairaccount form. It finds account map types whose masterid differs from their
 * id, lists them in a large text field, and rewrites masterid to the record's own id. DATA seeds
 * four types. Type 1 is consistent. Types 2 and 3 differ and are the ones found and repaired. Type
 * 4 also differs but is never changed in these runs.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AiRepairAccountTest {
    /**
     * The ctrlstrategy values differ between rows, and the type with strategy 1 is the one left
     * out of the results.
     */
    private static final String DATA = "'data': {'ai_accountmaptype': [{'id': 1, 'number': 'M1', 'masterid': 1, 'ctrlstrategy': '5'},"
            + " {'id': 2, 'number': 'M2', 'masterid': 9, 'ctrlstrategy': '5'}, {'id': 3, 'number': 'M3', 'masterid': 8, 'ctrlstrategy': '7'},"
            + " {'id': 4, 'number': 'M4', 'masterid': 6, 'ctrlstrategy': '1'}]}, 'open': {'form': 'ai_repairaccount'},";

    @Test
    void queryThenRepairOneRecord() {
        // Typing 2 into textfield limits the run to that record. Across the query and both force
        // clicks, only one change is recorded.
        Runner.Result r = Runner.run("{" + DATA + " 'do': [{'set': 'textfield', 'value': '2'}, {'click': 'buttonapforce'},"
                + " {'click': 'buttonap'}, {'click': 'buttonapforce'}]}");
        assertEquals(1, r.changes.size());
        // fmasterid goes from 9 to 2, the row's own id. The other columns are written back as
        // read.
        assertEquals(true, r.changes.get(0).startsWith("~ t_ai_accountmaptype {fid=2, fnumber=M2, fname=, fmasterid=2,")
                && r.changes.get(0).endsWith("fctrlstrategy=5}"), r.changes.get(0));
        // Each found record is one line: id, masterid, number, name and ctrlstrategy, separated by
        // '  #  '. Record 3 is listed too, though only 2 was repaired.
        assertEquals(true, r.model.contains("largetextfield=2  #masterid: 9  #  M2  #    #  5\n3  #masterid: 8  #  M3"), r.model);
    }

    @Test
    void shortcutShowsRepairAllWhichFixesEveryFoundRecord() {
        // [16,17] does not match the shift+m shortcut, so the repair-all button stays hidden;
        // [16,77] does match and shows it.
        Runner.Result r = Runner.run("{" + DATA + " 'do': [{'click': 'buttonap'}, {'custom': 'shortCuts', 'args': '[16,17]'},"
                + " {'custom': 'shortCuts', 'args': '[16,77]'}, {'click': 'buttonapall'}]}");
        // The shortcut registration and the hiding happen when the form opens. Only the matching
        // shortcut adds the second setVisible.
        assertEquals(Arrays.asList("clientAction: setShortCuts [[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]",
                "setVisible: false buttonapall", "setVisible: true buttonapall"), r.actions);
        // Repair all changes both records found by the earlier query, in order 2 then 3. Record
        // 3's masterid becomes 3.
        assertEquals(2, r.changes.size());
        assertEquals(true, r.changes.get(1).contains("fid=3, fnumber=M3, fname=, fmasterid=3"), r.changes.get(1));
    }
}
