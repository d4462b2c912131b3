/*
 * Tests the account mapping type list with account-map-type-list.json. It checks the notification
 * for a type with abnormal data, that template connect needs a selected row, the refresh, and the
 * export of factor rows split out of the import string.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AccountMapTypeListTest {
    /**
     * Shared by the other form plugin tests to run their example scripts.
     */
    static Runner.Result runExample(String name) throws IOException {
        return Runner.run(new String(Files.readAllBytes(Paths.get("examples/group-a/" + name)), StandardCharsets.UTF_8));
    }

    @Test
    void exportSplitsTheImportStringIntoNamedFactorsAndFlagsAbnormalTypes() throws IOException {
        Runner.Result r = runExample("account-map-type-list.json");
        // MT02 carries abnormal data, so it is reported first.
        assertEquals("showErrorNotification: 映射类型MT02存在异常数据，请检查后标记正常。", r.actions.get(0));
        assertEquals("showTipNotification: 请选择需要配置模板关联的数据。", r.actions.get(1));
        // After a row is selected, the template connect form opens with the selected id 501.
        assertTrue(r.actions.get(2).contains("\"formId\":\"ai_templateconnect\"") && r.actions.get(2).contains("\"ids\":[501]"));
        assertEquals("invokeOperation: refresh", r.actions.get(4));
        String export = r.actions("export: ").get(0);
        // the account table comes from the account, the raw string is cleared, names are looked up per org
        assertTrue(export.contains("accfield=#11, accfieldtable=#1}"));
        assertTrue(export.contains("factornumber1=bd_customer, factornumber2=[2]color,"));
        assertTrue(export.contains("factorvalue1=C001, factorvalue2=red,"));
        // Factor names are looked up from the codes C001 and red.
        assertTrue(export.contains("factorname1=Acme, factorname2=Red,"));
        // C002 belongs to another org, so its name stays empty
        String second = export.substring(export.indexOf("factorimport{id=0, seq=2"));
        assertTrue(second.contains("factorvalue1=C002, ") && !second.contains("Globex"));
        // only the selected mapping type is exported
        assertEquals(1, r.actions("export: ").size());
    }
}
