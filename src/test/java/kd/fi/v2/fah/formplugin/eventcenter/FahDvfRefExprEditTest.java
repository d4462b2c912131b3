/*
 * Plays the reference-expression edit script: a source entry must be chosen first, the bill lookup
 * is limited to the registered bill, and the saved record holds the expression and its value
 * formula.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahDvfRefExprEditTest {

    @Test
    void theExpressionNeedsAnEntryAndIsSavedWithItsValueFormula() {
        Runner.Result r = GroupFScripts.run("dvf-ref-expr-edit");
        assertTrue(r.actions.contains("showTipNotification: 请先选择“来源单据体”。"), r.output);
        assertTrue(r.actions.contains("showLookup: bos_entityobject [id in (im_saloutbill)] callback srcbilltype"), r.output);
        // The licence tip appears in the same run, yet the model still shows the full record.
        assertTrue(r.actions.contains("showTipNotification: 没有会计事件库模块许可，请先购买许可。"), r.output);
        // The saved expression links to formula config 100001 and keeps the expression text next
        // to its description.
        assertTrue(r.model.contains("number=RF03, name=两倍数量, enable=1, srcbilltype=#im_saloutbill, srcbillentry=billentry,"
                + " exprdvfcfgid=#100001, expr=数量*2, description=数量两倍"), r.model);
    }
}
