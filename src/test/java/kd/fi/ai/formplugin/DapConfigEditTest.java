/*
 * Opens stored ai_dapconfig 5 for editing; its bill is ar_finarbill and it still holds a
 * writebackplugin value. The script then sets billstatusfield to amount. The test checks how the
 * status combos are filled, that a save and refresh happen, and that the old plugin path ends up
 * in an entry row.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class DapConfigEditTest {
    @Test
    void fillsStatusCombosAndMovesTheOldWriteBackPluginIntoTheEntry() {
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'ar_finarbill', 'number': 'ar_finarbill'}],"
                + " 'ai_dapconfig': [{'id': 5, 'billentity': 'ar_finarbill', 'writebackplugin': 'kd.fi.ar.WriteBack'}]},"
                + " 'open': {'form': 'ai_dapconfig', 'status': 'EDIT', 'pk': 5},"
                + " 'do': [{'set': 'billstatusfield', 'value': 'amount'}]}");
        // Opening fills the field combo with billstatus and the value combo twice, then saves and
        // refreshes. Choosing amount, which is not a status field, empties the value combo.
        assertEquals(Arrays.asList(
                "setComboItems: billstatusfield: [billstatus=单据状态]",
                "setComboItems: billstatusval: [A=暂存, B=已提交, C=已审核]",
                "setComboItems: billstatusval: [A=暂存, B=已提交, C=已审核]",
                "invokeOperation: save", "saved: ai_dapconfig 5", "invokeOperation: refresh",
                "setComboItems: billstatusval: []"), r.actions);
        // The change at index 1 is the new first entry row of config 5, with fpath holding the old
        // plugin value.
        assertEquals("+ t_ai_dapconfigentry {fid=5, fentryid=100001, fseq=1, fpath=kd.fi.ar.WriteBack}", r.changes.get(1));
    }
}
