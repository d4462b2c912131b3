/*
 * Opens the operation result form under a parent page and checks the header texts and the content
 * built from the error messages. It also checks which form each button opens, after which the form
 * sends an action to the parent and closes.
 */
package kd.fi.v2.fah.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahOperationResultPluginTest {
    @Test
    void showsTheMessagesAndOpensTheReportFromTheParentPage() {
        // Here errorMsg is a list mixing a JSON entry, whose msg field is shown, with a plain
        // string; each becomes one line ending in a line separator.
        Runner.Result r = Runner.run("{'open': {'form': 'fah_operationresult', 'parent': 'fah_perftest', 'params': {'title': 'Generate',"
                + " 'requestId': '9001', 'isPreview': 'true', 'hasMore': true, 'message': '2 failed',"
                + " 'errorMsg': ['{\"msgcode\":\"E01\",\"msg\":\"B1 has no rule\"}', 'B2 is locked']}},"
                + " 'do': [{'click': 'btnviewreport'}]}");
        // With a message given, the subtitle is shown; the report button opens the generation
        // result with requestId parsed to 9001 and isPreview parsed to true.
        assertEquals(Arrays.asList("setText: ftitle: Generate", "setVisible: true fsubtitle", "setText: fsubtitle: 2 failed",
                "showForm: {\"formId\":\"fah_gen_result\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\","
                        + "\"customParams\":{\"isPreview\":true,\"requestId\":9001}}",
                "sendFormAction: fah_perftest", "close"), r.actions);
        assertTrue(r.model.contains("content=B1 has no rule" + System.lineSeparator() + "B2 is locked" + System.lineSeparator()), r.model);
    }

    @Test
    void aTextErrorKeepsTheLinesBetweenTheFirstTagAndTheLastBreak() {
        // A single tagged string: the content keeps a and b, which lie between the first tag and
        // the last break, and drops c. With no message, the subtitle and the more button are
        // hidden, yet the button still opens the per-number result.
        Runner.Result r = Runner.run("{'open': {'form': 'fah_operationresult', 'parent': 'fah_perftest', 'params': {'title': 'Save',"
                + " 'errorMsg': '<b>a<br/>b<br/>c', 'pkNumbers': ['B1'], 'operateName': 'save'}}, 'do': [{'click': 'btnmore'}]}");
        assertEquals(Arrays.asList("setText: ftitle: Save", "setVisible: false btnmore", "setVisible: false fsubtitle",
                "showForm: {\"formId\":\"ide_showoperationresult\",\"showType\":\"Modal\",\"status\":\"ADDNEW\","
                        + "\"customParams\":{\"operateName\":\"save\",\"pkNumbers\":[\"B1\"]}}",
                "sendFormAction: fah_perftest", "close"), r.actions);
        assertTrue(r.model.contains("content=a" + System.lineSeparator() + "b}"), r.model);
    }
}
