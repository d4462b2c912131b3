/*
 * Opens the fah_vla_model list over the shared fixture plus an unpublished model 65, and checks
 * the publish, sync and delete actions. Publish is refused without a selection or when a picked
 * model is already published; otherwise it copies the temporary rules into the rule table. Sync
 * loads each picked model in selection order. Delete is cancelled while a picked model's ledger
 * holds data.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahVlaModelListPluginTest {
    /** Model 61 is published and has ledger rows; model 65 is saved but never published. */
    private static Runner.Result list(String steps) {
        // Model 65 is appended after the fixture's last model, located by its pkfields text,
        // together with temporary balance rule 851, using the same "] replacement as the edit
        // tests.
        String data = VlaData.DATA_AND_SQL.replace("\"pkfields\":[401]}]", "\"pkfields\":[401]},{\"id\":65,\"number\":\"AP01\","
                + "\"refstructure\":21,\"schemeid\":1,\"regcktable\":\"t_fvla_ap01\"}]")
                .replace("\"]", "\",\"insert into t_fah_vla_model_rule_tmp (fentryid, fid, fruletype, frefcalcruleid) values (851, 65, '2', 601)\"]");
        return Runner.run("{" + data + ", 'open': {'list': 'fah_vla_model'}, 'do': [" + steps + "]}");
    }

    @Test
    void publishesOnlyWhenNoPickedModelIsPublishedYet() {
        // There are three publish clicks: with no selection, with 61 and 65 (61 is published), and
        // with 65 alone. The refused mixed selection is followed by a refresh, and the successful
        // one by a success message and a refresh.
        Runner.Result r = list("{'item': 'publish', 'toolbar': 'toolbarap'}, {'select': [61, 65]}, {'item': 'publish', 'toolbar': 'toolbarap'},"
                + "{'select': [65]}, {'item': 'publish', 'toolbar': 'toolbarap'}");
        assertEquals(Arrays.asList("showTipNotification: 请选择要执行的数据。", "showErrorNotification: 选择的数据存在已发布数据。",
                "invokeOperation: refresh", "showSuccessNotification: 发布成功。", "invokeOperation: refresh"), r.actions);
        // Columns the temp insert left unset arrive as null in the rule table.
        assertTrue(r.changes.contains("+ t_fah_vla_model_rule {fentryid=851, fid=65, fruletype=2, fseq=null, frefsrcfieldid=null,"
                + " ftransdirection=null, fexpression=null, fexpressiondesc=null, frefcalcruleid=601, fbanlancename=null}"), r.changes.toString());
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("~ t_fah_vla_model {fid=65") && c.contains("flastreleasestatus=4, factiveversion=1")),
                r.changes.toString());
    }

    @Test
    void syncLoadsEachPickedModelAndNeedsASelection() {
        // Without a selection only a tip appears. With one, each model is loaded with
        // Flush_All_Data in forced mode, in the order picked: 65 before 61.
        Runner.Result r = list("{'item': 'synvlamodel'}, {'select': [65, 61]}, {'item': 'synvlamodel'}");
        assertEquals(Arrays.asList("showTipNotification: 请选择要执行数据。", "vlaInitialLoading: model 65, Flush_All_Data, forced",
                "vlaInitialLoading: model 61, Flush_All_Data, forced", "showSuccessNotification: 分户账初始化同步完成。"), r.actions);
    }

    @Test
    void aModelWhoseLedgerHoldsDataCannotBeDeleted() {
        // The first delete includes 61, whose ledger holds data, so the whole operation is
        // cancelled. Deleting 65 alone then leaves one list row.
        Runner.Result r = list("{'select': [65, 61]}, {'op': 'delete'}, {'select': [65]}, {'op': 'delete'}");
        assertEquals(Arrays.asList("invokeOperation: delete", "showTipNotification: “分户账模型”的数据表已经接入数据信息，不能被删除。",
                "operationCancelled: delete", "invokeOperation: delete"), r.actions);
        assertEquals(1, r.rows.size());
    }
}
