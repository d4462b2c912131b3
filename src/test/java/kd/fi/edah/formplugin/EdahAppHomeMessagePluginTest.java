/*
 * Opens the update-description notice through the Runner to check that the session language picks
 * which image shows, and that the know item stores a dismissal record only once notips is ticked.
 */
package kd.fi.edah.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class EdahAppHomeMessagePluginTest {
    @Test
    void knowRecordsTheChoiceOnlyWhenTickedAndTheDetailIsDownloaded() {
        // The first know, with notips unticked, records nothing. The second, after ticking,
        // inserts the single message record, and opendetail then downloads the detail document.
        Runner.Result r = Runner.run("{'context': {'user': 7, 'lang': 'en_US'}, 'open': {'form': 'edah_update_desc'},"
                + " 'do': [{'item': 'know'}, {'set': 'notips', 'value': true}, {'item': 'know'}, {'op': 'opendetail'}]}");
        assertEquals(Arrays.asList("setVisible: true imageap12", "setVisible: false imageap11", "invokeOperation: opendetail",
                "download: tempfile/download.do?id=1&name=会计事件库2.0的核心能力及应用场景.docx"), r.actions);
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).startsWith("+ t_edah_messagerecord {fid=100001, fuser=7, frecordtype=1, fmetaformid=edah_update_desc"),
                r.changes.get(0));
    }

    @Test
    void chineseShowsTheChineseImage() {
        Runner.Result r = Runner.run("{'context': {'lang': 'zh_CN'}, 'open': {'form': 'edah_update_desc'}}");
        // Chinese reverses the pair: imageap11 is shown and imageap12 hidden.
        assertEquals(Arrays.asList("setVisible: true imageap11", "setVisible: false imageap12"), r.actions);
    }
}
