/*
 * Checks the rows the inner report fah_ck_vlainnerreport lists for model 61 from passed detail
 * ids. On the right side of the T analysis each row carries a calc_0 column; on the detail page it
 * does not.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaInnerReportListDataPluginTest {
    private static Runner.Result open(String params) {
        // params is spliced after the model id and must be comma-separated key-value text.
        return Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_ck_vlainnerreport', 'query': false, 'params': {'vla_model_id': 61, "
                + params + "}}}");
    }

    @Test
    void theRightSideOfTheTAnalysisShowsEachRowWithItsCreditRule() {
        Runner.Result r = open("'report_detail_ids': '[702,703]', 't_report_direction': 'R', 'parent_page_enum': 'vla_t_report'");
        // On the right side calc_0 follows fcredit: 30.00 for row 702, and 0.00 for row 703, which
        // has only a debit.
        assertEquals(Arrays.asList(
                "reportrow{fbookeddate=2024-02-05 00:00:00.0, fcustomer=#301, fproject=#322, fdebit=0.00, fcredit=30.00, calc_0=30.00, fid=702}",
                "reportrow{fbookeddate=2024-02-20 00:00:00.0, fcustomer=#302, fproject=#321, fdebit=80.00, fcredit=0.00, calc_0=0.00, fid=703}"),
                r.rows);
    }

    @Test
    void theDetailPageListsItsRowsWithoutCalculations() {
        Runner.Result r = open("'report_detail_ids': '[703]', 'parent_page_enum': 'vla_detail_report'");
        assertEquals(Arrays.asList(
                "reportrow{fbookeddate=2024-02-20 00:00:00.0, fcustomer=#302, fproject=#321, fdebit=80.00, fcredit=0.00, fid=703}"), r.rows);
    }
}
