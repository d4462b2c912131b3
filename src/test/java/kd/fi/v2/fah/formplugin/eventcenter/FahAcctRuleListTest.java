/*
 * Runs the accounting rule list through the Runner to check rule export and import as a JSON file,
 * the event class link and the migration log list. Export takes exactly one selected rule. Import
 * matches event rules by number and reports the rules it leaves out, and both directions are
 * logged as background tasks.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Runner;

class FahAcctRuleListTest {
    /**
     * The setting shows the import and export bar. Rule 500 has a configuration and its event rule
     * belongs to class 41, while the event rule of rule 501 has no class.
     */
    private static final String DATA = "'context': {'settings': {'fi.fah.showAcctRuleImportAndExport': 'true'}}, 'data': {"
            + "'fah_evt_class': [{'id': 41, 'number': 'C01', 'name': 'Sales'}],"
            + "'fah_evt_gen_rule': [{'id': 300, 'number': 'ER01', 'name': 'AR rule', 'eventclass': 41},"
            + "  {'id': 301, 'number': 'ER02', 'name': 'AP rule'}],"
            + "'fah_acctrule': [{'id': 500, 'number': 'AR01', 'name': 'AR accounting', 'eventrule': 300, 'status': 'C',"
            + "  'cfgjson': \"{'id':500,'eventRuleId':300,'name':'AR accounting','collections':[]}\"},"
            + " {'id': 501, 'number': 'AP01', 'name': 'AP accounting', 'eventrule': 301, 'status': 'A'}]},"
            + "'open': {'list': 'fah_acctrule'}";
    /**
     * Export downloads to this path, and the first test uploads it back.
     */
    private static final String FILE = "tempfile/download.do?id=1&name=fah_acctrule.json";

    @Test
    void oneRuleIsExportedAndImportedBackUnderItsNumber() {
        // Trace: export rule 500, delete it, re-import the file, open row 1's event class link,
        // then open the migration log.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'select': [500]}, {'op': 'export'}, {'op': 'delete'},"
                + " {'upload': 'toolbarap', 'urls': ['" + FILE + "']}, {'link': 'eventrule_eventclass_name', 'row': 1},"
                + " {'item': 'viewmigratelog'}]}");
        assertEquals(Arrays.asList(
                "showTipNotification: 没有会计事件库模块许可，请先购买许可。",
                "setVisible: true bar_migrate",
                "invokeOperation: export",
                "download: " + FILE,
                "invokeOperation: delete",
                "showSuccessNotification: 已迁入1条核算规则。",
                "invokeOperation: refresh",
                "showForm: {\"formId\":\"fah_evt_class\",\"showType\":\"Modal\",\"status\":\"VIEW\",\"pkId\":41}",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_bgtask_log\",\"showType\":\"MainNewTabPage\","
                        + "\"status\":\"ADDNEW\",\"customParams\":{\"tasktype\":[\"acctrule_export\",\"acctrule_import\"]}}"),
                r.actions);
        // The imported rule gets new id 100003 but keeps number AR01 and status C, and the id
        // inside cfgjson is rewritten to match.
        assertTrue(r.rows.get(1).startsWith("fah_acctrule{id=100003, number=AR01, name=AR accounting, status=C,"), r.rows.get(1));
        assertTrue(r.rows.get(1).contains("cfgjson={\"collections\":[],\"eventRuleId\":300,\"id\":100003,"), r.rows.get(1));
        // Both the export and the import leave a log message.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("fmessage=核算规则迁出成功：AR01")), r.output);
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("fmessage=已迁入1条核算规则。")), r.output);
    }

    @Test
    void exportTakesOneRuleAndImportLeavesOutRulesOfUnknownEventRules(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("rules.json");
        // AR02 points at ER01, which exists; XX01 points at ER09, which does not.
        Files.write(file, ("[{\"number\":\"AR02\",\"name\":\"AR copy\",\"status\":\"A\",\"eventrule\":\"ER01\"},"
                + "{\"number\":\"XX01\",\"name\":\"Lost\",\"status\":\"A\",\"eventrule\":\"ER09\"}]").getBytes(StandardCharsets.UTF_8));
        // Export runs once with nothing selected and once with two rules selected.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'op': 'export'}, {'select': [500, 501]}, {'op': 'export'},"
                + " {'upload': 'toolbarap', 'urls': ['" + file.toString().replace("\\", "/") + "']}]}");
        // Both exports are refused with the single-selection tip and cancelled.
        assertEquals(2, r.actions("showTipNotification: 仅支持单选迁出。").size(), r.output);
        assertEquals(2, r.actions("operationCancelled: export").size(), r.output);
        assertTrue(r.actions.contains("showTipNotification: 已迁入1条核算规则，未迁入：XX01：事件规则ER09不存在"), r.output);
        // The event rule number ER01 resolves to id 300.
        assertTrue(r.rows.stream().anyMatch(row -> row.contains("number=AR02, name=AR copy") && row.contains("eventrule=#300")), r.output);
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("ftasktype=acctrule_import, fstatus=6")), r.output);
    }
}
