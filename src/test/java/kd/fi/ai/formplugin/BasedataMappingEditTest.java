/*
 * Exercises the ai_basedatamapping edit form. Source factors picked in the ai_accountfactorlistf7
 * dialog become grid columns srcdatamapping0 and up, and each row maps source values to a
 * destination value. The first test replays the basedata-mapping example. The second reuses that
 * example's setup with eleven sources to reach the limit of ten. The third replaces the factors of
 * a stored mapping and checks that row values follow their factor, not the column position.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class BasedataMappingEditTest {
    @Test
    void aNewFactorGetsItsColumnAndTheRowsKeepTheirValues() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("basedata-mapping.json");
        // The first action is the grid column setup, which must include the destination column.
        assertTrue(r.actions.get(0).contains("\"dataIndex\":\"destdatamapping\""), r.actions.get(0));
        assertTrue(r.actions.get(3).contains("\"dataIndex\":\"assistsouce0\",\"header\":{\"zh_CN\":\"颜色\"},\"type\":\"assistant\""));
        assertEquals("setVisible: true custommappingfield", r.actions.get(4));
        assertEquals("invokeOperation: refresh", r.actions.get(r.actions.size() - 1));
        // The factor fields are comma-joined lists in factor order. Material comes first and
        // assistant factor 31 second, and each is also kept in its own part, base data or
        // assistant.
        assertTrue(r.model.contains("factorname=物料,颜色, factorvalue=bd_material,31, factorvalue_base=bd_material, factorvalue_asst=31"));
        String saved = String.join("\n", r.changes);
        // After the new factor is added, both stored rows keep their material ids, 41 and 42, in
        // column 0.
        assertTrue(saved.contains("fsrcdatamapping0=41,") && saved.contains("fsrcdatamapping0=42,"), saved);
        // split on the regex fdestdatamapping=21 or =22 counts matches in the middle of the text:
        // n matches give n+1 pieces, so length minus 1 must be 2.
        assertEquals(2, saved.split("fdestdatamapping=2[12]").length - 1);
        // The new assistant factor is saved as the second field-map entry, with datatype 1 and
        // entity 31.
        assertTrue(saved.contains("+ t_ai_basedatamapping_fieldmapentry {fid=801, fentryid=100005, fseq=2, fdatatype=1, fentityid=31,"));
    }

    @Test
    void moreThanTenSourcesAreRefused() throws IOException {
        // The example is read as UTF-8 text and reused up to its "do" key, which keeps its data
        // and open parts.
        String script = new String(Files.readAllBytes(Paths.get("examples/group-a/basedata-mapping.json")), StandardCharsets.UTF_8);
        StringBuilder many = new StringBuilder("[");
        // Builds eleven source entries, one more than allowed, with a comma before every entry
        // except the first.
        for (int i = 0; i < 11; i++) {
            many.append(i == 0 ? "" : ",").append("{\"fsrcentitynumber\": \"bd_f").append(i).append("\", \"fbdtype\": \"0\"}");
        }
        // The appended text closes the outer object, so this only works while "do" is the
        // example's last key.
        script = script.substring(0, script.indexOf("\"do\"")) + "\"do\": [{\"closed\": \"ai_accountfactorlistf7\", \"data\": " + many + "]}]}";
        Runner.Result r = Runner.run(script);
        assertEquals("showMessage: 目前最多支持10个源数据。", r.actions.get(r.actions.size() - 1));
        // The refusal is the last action, and nothing is saved.
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void aFactorReplacingARemovedOneDoesNotTakeItsValues() {
        // Mapping 801 has material in column 0 and customer in column 1. The dialog returns
        // customer and currency, so material is dropped. Currency id 41 equals a material id, so a
        // copy by column position would wrongly show 41 under currency.
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'bd_customer', 'number': 'bd_customer', 'name': '客户'},"
                + " {'id': 'bd_material', 'number': 'bd_material', 'name': '物料'}, {'id': 'bd_currency', 'number': 'bd_currency', 'name': '币别'}],"
                + " 'bd_customer': [{'id': 21, 'number': 'C001', 'name': 'Acme'}, {'id': 22, 'number': 'C002', 'name': 'Globex'}],"
                + " 'bd_material': [{'id': 41, 'number': 'M01', 'name': 'Bolt'}, {'id': 42, 'number': 'M02', 'name': 'Nut'}],"
                + " 'bd_currency': [{'id': 41, 'number': 'CNY', 'name': 'Yuan'}],"
                + " 'ai_basedatamapping': [{'id': 801, 'number': 'BM01', 'name': 'Material and customer', 'type': 'rule', 'destbasedata': 'bd_customer',"
                + " 'factorvalue': 'bd_material,bd_customer', 'factorvalue_base': 'bd_material,bd_customer',"
                + " 'fieldmapentry': [{'datatype': '0', 'entityid': 'bd_material', 'fieldname': '物料', 'fieldkey': 'srcdatamapping0'},"
                + " {'datatype': '0', 'entityid': 'bd_customer', 'fieldname': '客户', 'fieldkey': 'srcdatamapping1'}],"
                + " 'entryentity': [{'srcdatamapping0': 41, 'srcdatamapping1': 21, 'destdatamapping': 21},"
                + " {'srcdatamapping0': 42, 'srcdatamapping1': 22, 'destdatamapping': 22}]}]},"
                + " 'open': {'form': 'ai_basedatamapping', 'pk': 801, 'status': 'EDIT'},"
                + " 'do': [{'closed': 'ai_accountfactorlistf7', 'data': [{'fsrcentitynumber': 'bd_customer', 'fsrcentityname': '客户', 'fbdtype': '0'},"
                + " {'fsrcentitynumber': 'bd_currency', 'fsrcentityname': '币别', 'fbdtype': '0'}]}]}");
        // Currency takes the freed key srcdatamapping0.
        assertTrue(r.model.contains("entityid=bd_currency, fieldname=币别, fieldkey=srcdatamapping0}"), r.model);
        // Customer values 21 and 22 stay under srcdatamapping1, even though customer is now listed
        // first.
        assertTrue(r.model.contains("srcdatamapping1=#21,") && r.model.contains("srcdatamapping1=#22,"), r.model);
        // Column 0 holds no value at all, so the old material ids were not carried over to
        // currency.
        assertFalse(r.model.contains("srcdatamapping0=#"), r.model);
    }
}
