package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahVlaDetailReportShowPluginTest {
    @Test
    void showsTheFilterAndOpensTheDetailPaneWithoutDescription() {
        Runner.Result r = Runner.run("{'open': {'form': 'fah_vla_deatildata', 'params': {'vla_model_id': 61, 'report_detail_ids': '[701,702]',"
                + " 'filter_desc': '{\"vlaDimDataFilter\":\"Project:P1\"}'}}}");
        assertTrue(r.actions.contains("setText: vladimfilter: Project:P1"), r.actions.toString());
        assertTrue(r.actions.contains("setVisible: false vladatafilter"), r.actions.toString());
        List<String> shown = r.actions("showForm");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains("\"targetKey\":\"detaildataap\"") && shown.get(0).contains("\"parent_page_enum\":\"vla_detail_report\""), shown.get(0));
    }

    @Test
    void withoutFilterDescriptionOnlyThePaneOpens() {
        Runner.Result r = Runner.run("{'open': {'form': 'fah_vla_deatildata', 'params': {'vla_model_id': 61}}}");
        assertEquals(1, r.actions.size());
        assertTrue(r.actions.get(0).startsWith("showForm"), r.actions.toString());
    }
}
