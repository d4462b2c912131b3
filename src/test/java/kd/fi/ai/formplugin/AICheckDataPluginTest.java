/*
 * Tests the three buttons of the check-data page: btna only shows a message, btnb opens the
 * automatic check tool in a new main tab, and btnc opens the data repair form as a modal. Both
 * opened forms get this page's id as pageId.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AICheckDataPluginTest {
    @Test
    void buttonsOpenTheirCheckFormsWithThisPageAsCaller() {
        Runner.Result r = Runner.run("{'open': {'form': 'ai_checkdata'},"
                + " 'do': [{'click': 'btna'}, {'click': 'btnb'}, {'click': 'btnc'}]}");
        assertEquals(Arrays.asList(
                "showMessage: Not yet implemented",
                "showForm: {\"formId\":\"ai_autochecktool\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\","
                        + "\"customParams\":{\"pageId\":\"page-ai_checkdata\"}}",
                "showForm: {\"formId\":\"ai_dapshujuxiufu\",\"showType\":\"Modal\",\"status\":\"ADDNEW\","
                        + "\"customParams\":{\"pageId\":\"page-ai_checkdata\"}}"), r.actions);
    }
}
