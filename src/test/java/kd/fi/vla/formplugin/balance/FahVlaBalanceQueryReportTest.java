/*
 * Runs the balance report fah_vla_balancereport on model data 61 and checks the rows it returns.
 * Each row is one customer's debit and credit sums with calc_0 as the balance. The cases cover a
 * deadline, a key value with preset dimension values, and an IF calculation on a quoted text.
 */
package kd.fi.vla.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaBalanceQueryReportTest {
    /**
     * The filter text is spliced right after 'vladata': 61, so it must be empty or start with a
     * comma.
     */
    private static Runner.Result query(String filter) {
        return Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_vla_balancereport', 'filter': {'vladata': 61" + filter + "}}}");
    }

    @Test
    void sumsTheRowsUpToTheDeadlinePerKeyDimensionAndCalculatesTheBalance() {
        Runner.Result r = query(", 'deadline': '2024-02-29'");
        // calc_0 is debit minus credit: 100.00 - 30.00 = 70.00 for #301, and 80.00 - 0.00 = 80.00
        // for #302.
        assertEquals(Arrays.asList("reportrow{fcustomer=#301, calc_0=70.00, fdebit=100.00, fcredit=30.00}",
                "reportrow{fcustomer=#302, calc_0=80.00, fdebit=80.00, fcredit=0.00}"), r.rows);
    }

    @Test
    void aKeyValueAndPresetDimensionValuesNarrowTheRowsAndAddTheirColumn() {
        Runner.Result r = query(", 'basedata0': 301, 'vladimdatastr': '{\"402\":\"[321]\"}'");
        assertEquals(Arrays.asList("reportrow{fcustomer=#301, fproject=#321, calc_0=150.00, fdebit=150.00, fcredit=0.00}"), r.rows);
    }

    @Test
    void aCalculationComparingATextWithAQuotedLiteralIsEvaluated() {
        // Replaces the balance formula in the shared data with an IF on fcustomer; the expected
        // rows equal the first test's, so neither customer takes the 0 branch.
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL.replace("fdebit - fcredit", "IF(fcustomer = 'C9', 0, fdebit - fcredit)")
                + ", 'open': {'report': 'fah_vla_balancereport', 'filter': {'vladata': 61, 'deadline': '2024-02-29'}}}");
        assertEquals(Arrays.asList("reportrow{fcustomer=#301, calc_0=70.00, fdebit=100.00, fcredit=30.00}",
                "reportrow{fcustomer=#302, calc_0=80.00, fdebit=80.00, fcredit=0.00}"), r.rows);
    }
}
