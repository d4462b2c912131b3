/*
 * Checks how the inner report form opens. With a model and detail ids, it fills in the model and
 * queries once. With missing parameters, it shows one tip per problem and refuses the query. With
 * no data and no opening page, the run throws.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaInnerReportPluginTest {
    @Test
    void opensOnTheModelAndQueriesAtOnce() {
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_ck_vlainnerreport', 'query': false, 'params': {"
                + "'vla_model_id': 61, 'report_detail_ids': '[701]', 'parent_page_enum': 'vla_detail_report'}}}");
        // Although 'query': false is passed, a query action with one row appears, which shows the
        // form queried on opening.
        assertEquals(Arrays.asList("query: 1 rows"), r.actions);
        String model = r.view.getModel().getDataEntity().toString();
        assertTrue(model.contains("vlamodel=#61"), model);
    }

    @Test
    void eachProblemOfTheParametersIsShownAndTheQueryRefused() {
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_ck_vlainnerreport', 'query': false, 'params': {"
                + "'parent_page_enum': 'vla_t_report'}}}");
        // A missing model id gives the "no ledger model specified" tip, a missing id list the "no
        // matching detail data" tip, and then the refusal.
        assertEquals(Arrays.asList("showTipNotification: 未指定分户账模型。", "showTipNotification: 没有符合条件的分户账明细数据。", "queryRefused"),
                r.actions);
    }

    @Test
    void anUnknownOpeningPageHasNoService() {
        // With no parent_page_enum and no data, the run ends in a RuntimeException.
        assertThrows(RuntimeException.class, () -> Runner.run("{'open': {'report': 'fah_ck_vlainnerreport', 'query': false}}"));
    }
}
