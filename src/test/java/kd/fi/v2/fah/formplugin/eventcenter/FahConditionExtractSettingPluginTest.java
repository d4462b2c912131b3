/*
 * Plays the condition-extract-setting script and checks the tip for a missing setting, the
 * returned branch id and the row changes written to storage.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahConditionExtractSettingPluginTest {

    @Test
    void everyTargetFieldNeedsASettingAndTheRowsAreSavedAsOneBranch() {
        Runner.Result r = GroupFScripts.run("condition-extract-setting");
        assertTrue(r.actions.contains("showTipNotification: 请填写取值设置。"), r.output);
        // The return is the second-to-last action and carries branch id 700.
        assertEquals("returnDataToParent: 700", r.actions.get(r.actions.size() - 2));
        assertEquals(4, r.changes.size(), r.output);
        // Four row changes are expected. The first two are branch rows with sequence 2 and 3 in
        // group 0: one reads the source field path customer.name with value type 1 and field
        // config 12, the other holds a constant with value type 0 and no config.
        assertTrue(r.changes.get(0).contains("fruleid=500, fbranchid=700, fbranchseq=2, fgroupseq=0, ffilterrule=summary, fdynextfieldcfg=12,"
                + " fgetvaluetype=1, foutputdatatype=null, ftextvalue=customer.name, fshowname=客户.名称"), r.output);
        assertTrue(r.changes.get(1).contains("fbranchseq=3, fgroupseq=0, ffilterrule=vouchertype, fdynextfieldcfg=null, fgetvaluetype=0,"
                + " foutputdatatype=null, ftextvalue=记"), r.output);
        // The last change starts with a minus sign and names record 7002 in the value-set table.
        assertTrue(r.changes.get(3).startsWith("- t_fah_dynextfld_valset {fid=7002,"), r.output);
    }
}
