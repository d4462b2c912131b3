/*
 * Plays the target-field-setting script: an empty row is refused, and the saved rows replace the
 * output table for rule 500.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahConditionTargetFieldSettingTest {

    @Test
    void anEmptyRowIsRefusedAndTheRowsReplaceTheOutputTable() {
        Runner.Result r = GroupFScripts.run("target-field-setting");
        assertTrue(r.actions.contains("showTipNotification: 未填写数据。"), r.output);
        // True is returned as the second-to-last action.
        assertEquals("returnDataToParent: true", r.actions.get(r.actions.size() - 2));
        // The existing row 100001 is updated in place and two rows are added with new ids, all in
        // sequence. Only the row of type asstacttype carries a type id, 31, and the others store
        // 0.
        assertEquals(Arrays.asList(
                "~ t_fah_mulcondition_out {fid=500, fentryid=100001, fseq=1, foutputtargetfield=account, foutputtargetentity=fah_acctrule, fasstacttypeid=0}",
                "+ t_fah_mulcondition_out {fid=500, fentryid=100002, fseq=2, foutputtargetfield=asstacttype, foutputtargetentity=fah_acctrule, fasstacttypeid=31}",
                "+ t_fah_mulcondition_out {fid=500, fentryid=100003, fseq=3, foutputtargetfield=summary, foutputtargetentity=fah_acctrule, fasstacttypeid=0}"),
                r.changes);
    }
}
