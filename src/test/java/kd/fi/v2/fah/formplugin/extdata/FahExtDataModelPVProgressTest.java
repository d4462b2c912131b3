/*
 * Opens the model preview progress form under a parent page, with one event class whose only
 * field's type varies. It ticks the pvprogress bar three times and checks what is returned to the
 * parent. A text field yields a preview description whose form number fah_e_ev01 comes from class
 * number EV01, while an unrecognised type flags the field.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahExtDataModelPVProgressTest {
    private static Runner.Result preview(String fieldType) {
        return Runner.run("{'data': {'ai_eventclass': [{'id': 3100000000, 'number': 'EV01', 'name': 'Sales',"
                + " 'entryentity': [{'fieldkey': 'customer', 'fieldname': 'Customer', 'fieldtype': '" + fieldType + "'}]}]},"
                + " 'open': {'form': 'fah_ext_dmpv_progress', 'parent': 'fah_perftest',"
                + " 'params': {'pageId': 'p1', 'modelId': 3100000000, 'masterId': 3100000001}}, 'do': [{'tick': 3, 'bar': 'pvprogress'}]}");
    }

    @Test
    void buildsThePreviewInTheBackgroundAndHandsItToTheParent() {
        assertEquals(Arrays.asList("start: pvprogress", "progress: pvprogress: 1", "setText: tiplabel: 预览成功。",
                "returnDataToParent: {\"appId\":\"fah_evtlib\",\"deploy\":false,\"fields\":[{\"key\":\"customer\",\"name\":\"Customer\","
                        + "\"type\":\"text\"}],\"formName\":\"Sales\",\"formNumber\":\"fah_e_ev01\",\"masterId\":3100000001,"
                        + "\"modelId\":3100000000,\"preViewFormNumber\":\"fah_e_ev01\",\"showList\":false}",
                "close", "[fah_ext_dmpv_progress] progress: pvprogress: 100"), preview("text").actions);
    }

    @Test
    void aFieldOfUnknownTypeMarksTheBuildFailed() {
        // Index 3 is the returnDataToParent call; the picture type puts customer into errorFields
        // and sets error to true.
        String returned = preview("picture").actions.get(3);
        assertEquals(true, returned.contains("\"error\":true,\"errorFields\":[\"customer\"]"), returned);
    }
}
