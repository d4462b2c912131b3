/*
 * Runs the fah_dimbalance_rpt report for org 100 and book type 71 over one month and compares its
 * rows. Each row holds opening, period and closing debit and credit for one combination of
 * dimension values. A value filter and the zero-amount flag drop rows, and without dimensions the
 * whole book is one row.
 */
package kd.fi.vla.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahDimBalanceQueryReportTest {
    private static Runner.Result query(String filter) {
        // filter is appended inside the filter object, so a non-empty value must start with a
        // comma.
        return Runner.run("{" + VlaData.DIM_BALANCE_DATA_AND_SQL + ", 'open': {'report': 'fah_dimbalance_rpt', 'filter': {'org': 100, 'booktype': 71,"
                + " 'startdate': '2024-02-01', 'enddate': '2024-02-29'" + filter + "}}}");
    }

    @Test
    void givesOpeningPeriodAndClosingAmountsPerDimensionCombination() {
        Runner.Result r = query(", 'dim_q_str': '{\"dimValueMap_acctAsst\": {\"501\": []}, \"dimValueMap_biz\": {\"502\": []}}'");
        // Closing is opening plus period, so 60 + 30 gives 90 for the first row.
        assertEquals(Arrays.asList(
                "reportrow{dim_401=#301, dim_402=#321, begin_debit=60.00, begin_credit=0.00, curr_debit=30.00, curr_credit=0.00, end_debit=90.00, end_credit=0.00}",
                "reportrow{dim_401=#301, dim_402=#322, begin_debit=10.00, begin_credit=0.00, curr_debit=0.00, curr_credit=0.00, end_debit=10.00, end_credit=0.00}",
                "reportrow{dim_401=#302, dim_402=#322, begin_debit=20.00, begin_credit=0.00, curr_debit=50.00, curr_credit=0.00, end_debit=70.00, end_credit=0.00}"),
                r.rows);
    }

    @Test
    void chosenValuesAndTheNoPeriodAmountFlagLeaveRowsOut() {
        // Limiting dimension 501 to value 301 keeps the first two rows, and the flag then drops
        // 301/322, whose period amounts are both 0.
        Runner.Result r = query(", 'accountamount_zero_notshow': true, 'dim_q_str': '{\"dimValueMap_acctAsst\": {\"501\": [301]},"
                + " \"dimValueMap_biz\": {\"502\": []}}'");
        assertEquals(Arrays.asList(
                "reportrow{dim_401=#301, dim_402=#321, begin_debit=60.00, begin_credit=0.00, curr_debit=30.00, curr_credit=0.00, end_debit=90.00, end_credit=0.00}"),
                r.rows);
    }

    @Test
    void withoutDimensionsTheBookIsOneRow() {
        Runner.Result r = query("");
        // The single row sums every combination: 60 + 10 + 20 = 90 opening, 30 + 0 + 50 = 80
        // period, and 170 closing.
        assertEquals(Arrays.asList(
                "reportrow{begin_debit=90.00, begin_credit=0.00, curr_debit=80.00, curr_credit=0.00, end_debit=170.00, end_credit=0.00}"), r.rows);
    }
}
