/*
 * Runs the asst-dim-map-type-list example and checks the first exported text. Each entry row's
 * factors are flattened into numbered columns such as factornumber0 and factorvalue1, and the
 * dimension value is read out as a value and a name. A free-text dimension keeps its text with an
 * empty name. The entry itself is not exported, and no error notification appears.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AsstDimMapTypeListTest {
    @Test
    void exportFlattensEntryRowsIntoNumberedFactorsAndTheDimensionValue() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("asst-dim-map-type-list.json");
        // actions("export: ") keeps the actions with that prefix; only the first export is
        // inspected.
        String export = r.actions("export: ").get(0);
        assertTrue(export.contains("factornumber0=bd_customer, factornumber1=[2]G01,"));
        assertTrue(export.contains("factorvalue0=C001, factorvalue1=red,"));
        assertTrue(export.contains("factorname0=Acme, factorname1=Red,"));
        // the dimension field was retargeted to the dimension's value source, so its customer is read
        assertTrue(export.contains("asstvalue=C002, asstname=Globex}"));
        assertTrue(export.contains("asstvalue=free text, asstname=}"));
        assertFalse(export.contains("fieldmapentry"));
        assertTrue(r.actions("showErrorNotification").isEmpty());
    }
}
