/*
 * Runs the basedata-mapping-list example and checks its two exports. When a mapping has a
 * destination base data, each row becomes an import row with numbered source number and value
 * pairs plus the destination number and value, and the entry itself is dropped. When it has none,
 * the rows are exported as they are.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class DataMapListExportTest {
    @Test
    void exportTurnsMappingRowsIntoImportRowsWithTheDestinationNumber() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("basedata-mapping-list.json");
        String first = r.actions("export: ").get(0);
        assertTrue(first.contains("sourcenumber0=bd_supplier, sourcenumber1=bd_material,"));
        assertTrue(first.contains("sourcevalue0=S01, sourcevalue1=M01,"));
        assertTrue(first.contains("destdatanumber0=bd_customer, destdatavalue0=C001}"));
        assertTrue(first.contains("destdatanumber0=bd_customer, destdatavalue0=C002}]"));
        // Neither the raw entry nor the row with seq 3 may appear in the first export.
        assertTrue(!first.contains("entryentity=") && !first.contains("seq=3"));
        // without a destination base data the rows are exported as they are
        assertTrue(r.actions("export: ").get(1).contains("entryentity=[entryentity{id=100004, seq=1, bdinfoimport=bd_supplier:S09}]"));
    }
}
