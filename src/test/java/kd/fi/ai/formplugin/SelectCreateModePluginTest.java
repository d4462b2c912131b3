/*
 * Checks the create-mode dialog, which hands the caller's context back to the parent together with
 * the chosen mode. On OK it returns pageId, operatorName, operateKey and entityId from its open
 * parameters plus create_mode, then closes. The eventGenOpr key appears only when the context
 * setting fi.fah.createXlaMode is 1.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class SelectCreateModePluginTest {
    /**
     * Shared open fragment without braces; each test wraps it and appends its own do list.
     */
    private static final String OPEN = "'open': {'form': 'ai_selectcreatemode', 'params': {'pageId': 'p1',"
            + " 'operatorName': 'Build', 'operateKey': 'buildvoucher', 'entityId': 'ar_finarbill'}}";

    /**
     * Takes the first returnDataToParent action and parses the JSON after the prefix; get(0)
     * throws when the form returned nothing.
     */
    private static JSONObject returned(Runner.Result r) {
        String action = r.actions("returnDataToParent: ").get(0);
        return JSON.parseObject(action.substring("returnDataToParent: ".length()));
    }

    @Test
    void okReturnsTheCallerContextAndTheChosenModeThenCloses() {
        // The context setting, not the radio value 2 picked below, is what brings in eventGenOpr
        // "3".
        Runner.Result r = Runner.run("{'context': {'settings': {'fi.fah.createXlaMode': '1'}}, " + OPEN
                + ", 'do': [{'set': 'radiogroupfield', 'value': '2'}, {'click': 'btnok'}]}");
        JSONObject data = returned(r);
        assertEquals("p1", data.getString("pageId"));
        assertEquals("Build", data.getString("operatorName"));
        assertEquals("buildvoucher", data.getString("operateKey"));
        assertEquals("ar_finarbill", data.getString("entityId"));
        assertEquals("2", data.getString("create_mode"));
        assertEquals("3", data.getString("eventGenOpr"));
        assertEquals("close", r.actions.get(r.actions.size() - 1));
    }

    @Test
    void eventGenOprIsLeftOutUnlessTheCreateModeIsOne() {
        // Without the setting used in the first test, OK returns a map without eventGenOpr.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'click': 'btnok'}]}");
        assertFalse(returned(r).containsKey("eventGenOpr"));
    }

    @Test
    void closingWithoutOkReturnsNothing() {
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'set': 'radiogroupfield', 'value': '1'}, {'close': true}]}");
        // Picking a mode and then closing records only the close action.
        assertEquals(Arrays.asList("close"), r.actions);
        assertTrue(r.actions("returnDataToParent").isEmpty());
    }
}
