/*
 * Checks the T analysis form fah_vlabalance_treport. It writes the passed filter descriptions and
 * the balance total into its labels, and hides labels that have no value. It embeds the inner
 * report in a left and a right pane, and its btn_viewdetail button opens the detail form with the
 * same detail ids.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaTReportEditPluginTest {
    @Test
    void showsTheDescriptionsBothSidesAndOpensTheDetail() {
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'form': 'fah_vlabalance_treport', 'params': {'vla_model_id': 61,"
                + " 'report_detail_ids': '[701]', 'balance_total_info': 'total 150',"
                + " 'filter_desc': '{\"vlaDataFilter\":\"Model AR\",\"endDateFilter\":\"2024-02-29\"}'}}, 'do': [{'click': 'btn_viewdetail'}]}");
        assertTrue(r.actions.contains("setText: vladatafilter: Model AR"), r.actions.toString());
        // filter_desc holds no value for basedatafilter0, so that label is hidden.
        assertTrue(r.actions.contains("setVisible: false basedatafilter0"), r.actions.toString());
        assertTrue(r.actions.contains("setText: bltotalinfo: total 150"), r.actions.toString());
        List<String> shown = r.actions("showForm");
        // The three forms are the left pane, the right pane and, after the click, the detail form.
        assertEquals(3, shown.size());
        assertTrue(shown.get(0).contains("\"targetKey\":\"tleftap\"") && shown.get(0).contains("\"t_report_direction\":\"L\""), shown.get(0));
        assertTrue(shown.get(1).contains("\"targetKey\":\"trightap\"") && shown.get(1).contains("\"t_report_direction\":\"R\""), shown.get(1));
        // Each pane queries detail row 701 by itself, so the inner report's query action appears
        // twice.
        assertEquals(2, r.actions("[fah_ck_vlainnerreport] query: 1 rows").size(), r.actions.toString());
        assertTrue(shown.get(2).contains("\"formId\":\"fah_vla_deatildata\"") && shown.get(2).contains("\"report_detail_ids\":\"[701]\""), shown.get(2));
    }
}
