/*
 * Checks the detail-data form fah_vla_deatildata. It writes the passed filter description into its
 * labels and hides the label with no text. It embeds the inner report in its detaildataap pane,
 * where the report either queries the passed detail ids or reports a missing model.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaDetailReportShowPluginTest {
    @Test
    void showsTheFilterAndTheDetailRowsInTheirPane() {
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'form': 'fah_vla_deatildata', 'params': {'vla_model_id': 61,"
                + " 'report_detail_ids': '[701,702]', 'filter_desc': '{\"vlaDimDataFilter\":\"Project:P1\"}'}}}");
        assertTrue(r.actions.contains("setText: vladimfilter: Project:P1"), r.actions.toString());
        // filter_desc has no vlaDataFilter, so that label is hidden.
        assertTrue(r.actions.contains("setVisible: false vladatafilter"), r.actions.toString());
        List<String> shown = r.actions("showForm");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains("\"targetKey\":\"detaildataap\"") && shown.get(0).contains("\"parent_page_enum\":\"vla_detail_report\""), shown.get(0));
        // Actions of the embedded report carry its form id as a prefix; both ids 701 and 702 give
        // rows.
        assertTrue(r.actions.contains("[fah_ck_vlainnerreport] query: 2 rows"), r.actions.toString());
    }

    @Test
    void aDeletedModelIsReportedInThePaneInsteadOfQueried() {
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'form': 'fah_vla_deatildata', 'params': {'vla_model_id': 99,"
                + " 'report_detail_ids': '[]'}}}");
        // The first action, skipped here, is the embedded form being shown. The rest come from the
        // inner report: a tip that the model no longer exists, a tip that no matching detail data
        // exists, and the refusal.
        assertEquals(Arrays.asList("[fah_ck_vlainnerreport] showTipNotification: 配置的分户账模型已不存在，可能被删除。",
                "[fah_ck_vlainnerreport] showTipNotification: 没有符合条件的分户账明细数据。", "[fah_ck_vlainnerreport] queryRefused"),
                r.actions.subList(1, r.actions.size()));
    }
}
