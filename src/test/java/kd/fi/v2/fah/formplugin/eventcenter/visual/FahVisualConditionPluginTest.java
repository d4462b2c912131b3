/*
 * Runs the stored "visual-condition" script and checks the single setData payload sent to the
 * custom control. The payload must hold the start node, one condition node for each of the two
 * detail fields, the edges (one labelled as the otherwise branch), the value settings for accounts
 * 1001 to 1003 and the EVENT_INIT data type.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.v2.fah.formplugin.eventcenter.GroupFScripts;

class FahVisualConditionPluginTest {

    @Test
    void theInitEventSendsTheNodesAndEdgesOfTheSavedConditions() {
        Runner.Result r = GroupFScripts.run("visual-condition");
        List<String> sent = r.actions("setData: customcontrolap: ");
        assertEquals(1, sent.size(), r.output);
        // The payload arrives with its quotes escaped as backslash-quote, so they are unescaped
        // first; without this step none of the plain-quote contains checks below would match.
        String data = sent.get(0).replace("\\\"", "\"");
        assertTrue(data.contains("\"label\":\"开始\"") && data.contains("物料明细.数量\",\"remark\"")
                && data.contains("物料明细.金额\",\"remark\""), data);
        assertTrue(data.contains("\"id\":\"edge-100004-100007\"") && data.contains("\"id\":\"edge-100007-100009\",\"label\":\"否则\""), data);
        assertTrue(data.contains("{\"conditionLabel\":\"否则\",\"fieldValues\":[{\"assgrp\":\"\",\"targetField\":\"科目\",\"value\":\"1001\"}]}"), data);
        assertTrue(data.contains("\"fieldValues\":[{\"assgrp\":\"\",\"targetField\":\"科目\",\"value\":\"1002\"}]},\"defaultLabel\":\"ValueSetting\"")
                && data.contains("\"value\":\"1003\"") && data.contains("\"dataType\":\"EVENT_INIT\""), data);
    }
}
