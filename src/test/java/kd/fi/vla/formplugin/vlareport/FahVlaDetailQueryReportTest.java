/*
 * Checks the detail query report fah_vla_detailquery on model 61. It lists one key value's rows up
 * to a deadline, and narrows rows by preset values picked in the dimension dialog. It gives no
 * rows when the model has no ledger table.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaDetailQueryReportTest {
    @Test
    void listsTheLiveRowsOfTheKeyValueUpToTheDeadline() {
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_vla_detailquery', 'filter': {'vladata': 61,"
                + " 'basedata0': 301, 'deadline': '2024-02-29'}}}");
        // Customer #301 has two rows up to 2024-02-29; together they give the 100.00 debit and
        // 30.00 credit of the balance query test.
        assertEquals(Arrays.asList(
                "reportrow{fbookeddate=2024-01-10 00:00:00.0, fcustomer=#301, fproject=#321, fdebit=100.00, fcredit=0.00, fid=701}",
                "reportrow{fbookeddate=2024-02-05 00:00:00.0, fcustomer=#301, fproject=#322, fdebit=0.00, fcredit=30.00, fid=702}"), r.rows);
    }

    @Test
    void presetValuesPickedInTheDimensionDialogNarrowTheRows() {
        // The dialog returns a Tuple: item1 is the text shown in vladimdata and item2 maps
        // dimension 402 to value 322. The 'query': true step then runs the report.
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_vla_detailquery', 'filter': {'vladata': 61}},"
                + " 'do': [{'click': 'vladimdata'}, {'closed': 'fah_ck_vladimshow', 'type': 'kd.bos.dataentity.Tuple',"
                + " 'data': {'item1': 'Project:P2', 'item2': '{\"402\":\"[322]\"}'}}, {'query': true}]}");
        // The dialog is opened with the model's structure 21.
        assertTrue(r.actions("showForm").get(0).contains("\"strucid\":21"), r.actions.toString());
        // Value 322 of dimension 402 leaves only row 702.
        assertEquals(Arrays.asList(
                "reportrow{fbookeddate=2024-02-05 00:00:00.0, fcustomer=#301, fproject=#322, fdebit=0.00, fcredit=30.00, fid=702}"), r.rows);
        assertTrue(r.model.contains("vladimdata=Project:P2"), r.model);
    }

    @Test
    void aModelWithoutLedgerTableGivesNoRows() {
        // Removing regcktable leaves the model without its table; the query still runs but returns
        // 0 rows.
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL.replace("\"regcktable\":\"t_fvla_ar01\",", "")
                + ", 'open': {'report': 'fah_vla_detailquery', 'filter': {'vladata': 61}}}");
        assertTrue(r.actions.contains("query: 0 rows"), r.actions.toString());
    }
}
