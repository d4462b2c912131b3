/*
 * Checks the template picker, where templates that share a book type cannot be selected together.
 * Clicking list rows updates the selection through selectRows calls; affirm returns the kept
 * template ids in souandtemp, plus the source ids, page id and create mode.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class SelectTemplFormPluginTest {
    @Test
    void templatesSharingABookTypeAreNotSelectedTogether() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("select-templates.json");
        // VT01 (main book) and VT03 (management book) go together; VT02 has both and replaces them
        assertEquals(Arrays.asList("selectRows: billlistap: [2, 0]", "selectRows: billlistap: [1]"), r.actions("selectRows"));
        // souandtemp and sourceid come back as strings holding JSON, compared here as text.
        JSONObject returned = JSON.parseObject(r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length()));
        assertEquals("{\"useTemp\":[3000000012]}", returned.getString("souandtemp"));
        assertEquals("[9001,9002]", returned.getString("sourceid"));
        assertEquals("parent-page", returned.getString("pageId"));
        assertEquals("1", returned.getString("create_mode"));
    }

    @Test
    void aLaterTemplateOverlappingTheTrackedOneReplacesIt() {
        // Template 11 covers book 1, 12 covers books 1 and 2, and 13 covers book 3; clicking row 0
        // then row 1 makes 12 overlap 11, so only row 1 stays selected and 13 is never picked.
        Runner.Result r = Runner.run("{'data': {'ai_vchtemplate': [{'id': 3000000011, 'booktype': [3000000001]}, {'id': 3000000012, 'booktype': [3000000001, 3000000002]},"
                + " {'id': 3000000013, 'booktype': [3000000003]}]}, 'open': {'form': 'ai_selecttemplate', 'params': {'tempId':"
                + " '{\"AllTempIDS\": [3000000011, 3000000012, 3000000013], \"selectId\": []}'}}, 'do': [{'listrow': 0}, {'listrow': 1}, {'click': 'affirm'}]}");
        assertEquals(Arrays.asList("selectRows: billlistap: [1]"), r.actions("selectRows"));
        assertEquals(true, r.actions("returnDataToParent").get(0).contains("{\\\"useTemp\\\":[3000000012]}"));
    }
}
