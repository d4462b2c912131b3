/*
 * Opens the import log list and clicks two link cells: the dataid link on row 0 adds no action,
 * while the logid link on row 1 opens log 52 in view mode; each row must end with its own key as
 * logid.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class ExtDataImportLogListPluginTest {
    @Test
    void rowsCarryTheirKeyAsLogidWhichOpensTheLog() {
        Runner.Result r = Runner.run("{'data': {'fah_extdata_import_log': [{'id': 51, 'dataid': '41'}, {'id': 52, 'dataid': '0'}]},"
                + " 'open': {'list': 'fah_extdata_import_log'}, 'do': [{'link': 'dataid', 'row': 0}, {'link': 'logid', 'row': 1}]}");
        assertEquals(Arrays.asList("showForm: {\"formId\":\"fah_extdata_import_log\",\"showType\":\"MainNewTabPage\","
                + "\"status\":\"VIEW\",\"pkId\":52}"), r.actions);
        assertTrue(r.rows.get(0).endsWith("logid=51}") && r.rows.get(1).endsWith("logid=52}"), r.rows.toString());
    }
}
