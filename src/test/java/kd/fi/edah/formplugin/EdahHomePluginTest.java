/*
 * Opens the event library home through the Runner with orgs, books and a dismissal record seeded,
 * and checks the org choice, the permission gate, the notice panel and the update-description
 * popup. Each test is one scripted session. The second run in the first test reloads with the
 * record that the ignore click wrote.
 */
package kd.fi.edah.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class EdahHomePluginTest {
    /**
     * Org 100 has no account book, and user 7 has already dismissed the update description.
     */
    private static final String DATA = "'data': {'bos_org': [{'id': 100, 'number': 'O100', 'name': 'Head office'},"
            + " {'id': 200, 'number': 'O200', 'name': 'Branch'}, {'id': 300, 'number': 'O300', 'name': 'Plant'}],"
            + " 'gl_accountbook': [{'id': 1, 'number': 'B200', 'org': 200}, {'id': 2, 'number': 'B300', 'org': 300}],"
            + " 'edah_messagerecord': [{'id': 5, 'user': 7, 'recordtype': '1', 'metaformid': 'edah_update_desc'}]}";

    @Test
    void picksAPermittedOrgWithABookAndIgnoreHidesTheNoticeForGood() {
        // Current org 100 has no book, so the home falls back to 200, the only permitted org that
        // has one. Clicking ignore hides the panel and inserts a record for edah_apphome.
        Runner.Result r = Runner.run("{'context': {'user': 7, 'org': 100, 'settings': {'permission.orgs': '100,200'}}, " + DATA
                + ", 'open': {'form': 'edah_apphome'}, 'do': [{'click': 'ignore'}]}");
        assertEquals(Arrays.asList("invokeControlMethod: gridcontainerap.trigger [{}]", "setVisible: false notifyflexpanel"), r.actions);
        assertTrue(r.model.contains("org=#200"), r.model);
        assertTrue(r.changes.get(0).contains("fmetaformid=edah_apphome"), r.changes.toString());
        // Adds record 6 to the seeded dismissals, as the ignore click above would have stored it.
        Runner.Result again = Runner.run("{'context': {'user': 7}, " + DATA.replace("'metaformid': 'edah_update_desc'}",
                "'metaformid': 'edah_update_desc'}, {'id': 6, 'user': 7, 'recordtype': '1', 'metaformid': 'edah_apphome'}")
                + ", 'open': {'form': 'edah_apphome'}}");
        assertEquals("setVisible: false notifyflexpanel", again.actions.get(1));
    }

    @Test
    void withoutPermissionOnlyTheTipShows() {
        // An empty permitted-org list stops the load at the tip, with no other action.
        Runner.Result r = Runner.run("{'context': {'settings': {'permission.orgs': ''}}, " + DATA + ", 'open': {'form': 'edah_apphome'}}");
        assertEquals(Collections.singletonList("showTipNotification: 您没有事件库首页的权限，请联系管理员。"), r.actions);
    }

    @Test
    void theUpdateDescriptionOpensUntilTheUserDismissedIt() {
        // User 8 has no dismissal record, so the update description opens as a modal right after
        // the first action.
        Runner.Result r = Runner.run("{'context': {'user': 8}, " + DATA + ", 'open': {'form': 'edah_apphome'}}");
        assertEquals("showForm: {\"formId\":\"edah_update_desc\",\"showType\":\"Modal\",\"status\":\"ADDNEW\"}", r.actions.get(1));
    }
}
