/*
 * Drives the balance report's edit actions. It drills from a picked row into the T analysis form
 * and then into the detail form. It also checks that the query is refused when the model has no
 * display-sequence setting or no model is given.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaBalanceReportEditTest {
    @Test
    void drillsFromThePickedRowToTheTAnalysisAndTheDetail() {
        // querytreport is clicked once before any row is picked, yet only two forms open in total,
        // so that first click opens nothing; index 1 then picks the #302 row.
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_vla_balancereport', 'filter': {'vladata': 61,"
                + " 'deadline': '2024-02-29'}}, 'do': [{'op': 'querytreport'}, {'row': 'reportlistap', 'index': 1}, {'op': 'querytreport'},"
                + " {'op': 'querydetail'}]}");
        List<String> shown = r.actions("showForm");
        assertEquals(2, shown.size(), r.actions.toString());
        // #302 has one detail row, 703, which gives the 80.00 balance seen in the balance query
        // test.
        assertTrue(shown.get(0).contains("\"formId\":\"fah_vlabalance_treport\"") && shown.get(0).contains("\"report_detail_ids\":\"[703]\"")
                && shown.get(0).contains("\"balance_total_info\":\"   余额：80.00\"") && shown.get(0).contains("客户：乙客户"), shown.get(0));
        // The detail form gets the deadline in its filter text but no balance total.
        assertTrue(shown.get(1).contains("\"formId\":\"fah_vla_deatildata\"") && shown.get(1).contains("截止日期：2024-02-29")
                && !shown.get(1).contains("balance_total_info"), shown.get(1));
    }

    @Test
    void aModelWithoutDisplaySequenceIsNotQueried() {
        // Replacing "vlamodel":61 with 0 breaks the link between model 61 and its display-sequence
        // setting, so the error is expected.
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL.replace("\"vlamodel\":61", "\"vlamodel\":0")
                + ", 'open': {'report': 'fah_vla_balancereport', 'filter': {'vladata': 61}}}");
        // The error must be the second-to-last action, with queryRefused as the last.
        assertEquals(Arrays.asList("showErrorNotification: 请先配置分户账模型对应的“分户账查询显示顺序设置”。", "queryRefused"),
                r.actions.subList(r.actions.size() - 2, r.actions.size()));
        assertTrue(r.rows.isEmpty());
    }

    @Test
    void withoutAModelTheQueryIsRefused() {
        // With no filter there is no vladata, and the report reports the model as no longer
        // existing, possibly deleted.
        Runner.Result r = Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'report': 'fah_vla_balancereport'}}");
        assertEquals(Arrays.asList("showErrorNotification: 配置的分户账模型已不存在，可能被删除。", "queryRefused"),
                r.actions.subList(r.actions.size() - 2, r.actions.size()));
    }
}
