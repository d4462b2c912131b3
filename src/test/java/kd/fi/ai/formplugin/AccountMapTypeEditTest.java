/*
 * Tests the account mapping type edit form with the script in account-map-type.json. It checks the
 * factor and account columns generated at run time, the lookup filter, the saved rows and the
 * limit of ten factors.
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

class AccountMapTypeEditTest {
    @Test
    void factorAndTableColumnsAreGeneratedAndEachGridRowIsSavedOncePerTable() throws IOException {
        // The script is read as UTF-8 so that its Chinese captions compare equal to the asserted
        // strings.
        String script = new String(Files.readAllBytes(Paths.get("examples/group-a/account-map-type.json")), StandardCharsets.UTF_8);
        // the account column built at run time filters its lookup by its table
        Runner.Result r = Runner.run(script.replace("{\"op\": \"save\"}", "{\"f7\": \"accfieldshow1\", \"row\": 0}, {\"op\": \"save\"}"));
        // The first action lays out the columns for index 0; the next two add the factor column 物料
        // and the account column of the second account table, Chart B.
        assertTrue(r.actions.get(0).contains("\"dataIndex\":\"basefactorshow0\"") && r.actions.get(0).contains("\"dataIndex\":\"accfieldshow0\""));
        assertTrue(r.actions.get(1).contains("\"dataIndex\":\"basefactorshow1\",\"header\":{\"zh_CN\":\"物料\"}"));
        assertTrue(r.actions.get(2).contains("\"dataIndex\":\"accfieldshow1\",\"header\":{\"zh_CN\":\"Chart B\"}"));
        // The lookup callback carries the column key, so the chosen account goes back to
        // accfieldshow1.
        assertEquals("showLookup: bd_accountview [accounttable = 2, isleaf = true, accounttype in (), createorg = 100] callback accfieldshow1",
                r.actions.get(3));
        assertEquals("showSuccessNotification: 保存成功。", r.actions.get(5));
        assertTrue(r.model.contains("factorname=客户,物料, factorvalue=bd_customer,bd_material"), r.model);
        // two grid rows, two account tables: four saved rows, the accounts placed by their tables
        String saved = String.join("\n", r.changes);
        // Splitting on the table marker gives one piece more than there are occurrences, so 5
        // pieces mean 4 saved rows.
        assertEquals(4, saved.split("t_ai_accountmaptype_entryentity \\{").length - 1);
        // Row 4 has no second factor and saves it as 0.
        assertTrue(saved.contains("fseq=1, fbasefactor0=21, fbasefactor1=41,") && saved.contains("fseq=4, fbasefactor0=22, fbasefactor1=0,"));
        assertTrue(saved.contains("+ t_ai_accttable_amt {fid=601, fpkid=100007, fbasedataid=2}"), saved);
    }

    @Test
    void moreThanTenFactorsAreRefusedAndTheFactorsStay() throws IOException {
        // Eleven factor entries, bd_f0 to bd_f10, one more than the form allows.
        String script = new String(Files.readAllBytes(Paths.get("examples/group-a/account-map-type.json")), StandardCharsets.UTF_8);
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 11; i++) {
            many.append(i == 0 ? "" : ",").append("{\"fsrcentitynumber\": \"bd_f").append(i).append("\", \"fbdtype\": \"0\"}");
        }
        // Everything from "do" onward is replaced by a single close callback of the factor picker
        // that returns the eleven entries.
        script = script.substring(0, script.indexOf("\"do\"")) + "\"do\": [{\"closed\": \"ai_accountfactorlistf7\", \"data\": "
                + many + "]}]}";
        Runner.Result r = Runner.run(script);
        // Action 1 is the refusal; the factors loaded before the callback are kept.
        assertEquals("showMessage: 目前支持最多10个影响因素。", r.actions.get(1));
        assertTrue(r.model.contains("factorname=客户,"), r.model);
    }
}
