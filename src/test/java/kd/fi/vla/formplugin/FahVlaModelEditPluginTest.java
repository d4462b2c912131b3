/*
 * Drives the fah_vla_model edit form in new and edit status and checks notifications, the model
 * and the rows written. A new model is built from structure 21, rejected once for its code, saved
 * with its rules and published. A published model shows its rules and caps balance rows at five. A
 * model with unpublished changes offers to keep or discard them. Saving without a structure is
 * cancelled.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahVlaModelEditPluginTest {
    private static Runner.Result run(String data, String open, String steps) {
        // open is added as extra members of the 'open' object, so it must begin with a key such as
        // 'status', and steps go into the 'do' array.
        return Runner.run("{" + data + ", 'open': {'form': 'fah_vla_model', " + open + "}, 'do': [" + steps + "]}");
    }

    @Test
    void aNewModelTakesItsStructuresChannelsSavesItsRulesAndPublishes() {
        // Clicking filter before a structure is chosen gives the structure error. The save with
        // 'ap-02' fails the code check and is cancelled, and the save with 'ap_02' goes through;
        // publish then swaps the save and publish buttons.
        Runner.Result r = run(VlaData.DATA_AND_SQL, "'status': 'ADDNEW'", "{'click': 'filter'}, {'set': 'number', 'value': 'ap-02'},"
                + "{'set': 'refstructure', 'value': 21}, {'f7': 'calruleleft', 'row': 0}, {'set': 'calruleleft', 'value': 602, 'row': 0},"
                + "{'addrow': 'entryentity2'}, {'set': 'calrule', 'value': 601, 'row': 0}, {'set': 'queryname', 'value': 'Bal', 'row': 0},"
                + "{'op': 'save'}, {'set': 'number', 'value': 'ap_02'}, {'op': 'save'}, {'item': 'publish'}");
        // subList(3, ...) skips the three actions recorded before the first step, so only the
        // steps' actions are compared.
        assertEquals(Arrays.asList("showErrorNotification: 请填写数据结构模型。", "showLookup: fah_vla_calrule [struc.id = 21] callback calruleleft",
                "invokeOperation: save", "showErrorNotification: 编码只能是英文、数字、下划线。", "operationCancelled: save", "invokeOperation: save",
                "saved: fah_vla_model 100002", "setVisible: false bar_save", "setVisible: true publish", "setVisible: false publish",
                "setVisible: true bar_save", "showSuccessNotification: 发布成功。"), r.actions.subList(3, r.actions.size()));
        // The ledger table name follows the code, so ap_02 gives t_fvla_ap_02. After publish, the
        // status is 4 and the active version is 1.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("+ t_fah_vla_model {fid=100002, fnumber=ap_02")
                && c.contains("fschemeid=1, fregcktable=t_fvla_ap_02, flastreleasestatus=4, factiveversion=1") && c.contains("frefstructurevernum=2")),
                r.changes.toString());
        // The channel rule (type 1, direction L, calc rule 602) is expected in the rule table. The
        // balance rule (type 2, direction B, name Bal) is expected in the temporary table.
        assertTrue(r.changes.contains("+ t_fah_vla_model_rule {fentryid=100003, fid=100002, fruletype=1, fseq=1, frefsrcfieldid=213,"
                + " ftransdirection=L, fexpression=, fexpressiondesc=, frefcalcruleid=602, fbanlancename=}"), r.changes.toString());
        assertTrue(r.changes.contains("+ t_fah_vla_model_rule_tmp {fentryid=100004, fid=100002, fruletype=2, fseq=1, frefsrcfieldid=0,"
                + " ftransdirection=B, fexpression=, fexpressiondesc=, frefcalcruleid=601, fbanlancename=Bal}"), r.changes.toString());
    }

    @Test
    void aPublishedModelShowsItsPublishedRulesAndCapsBalanceRulesAtFive() {
        // Five added rows plus the model's stored balance row would make six, so the cap keeps
        // five and reports the limit once.
        Runner.Result r = run(VlaData.DATA_AND_SQL, "'status': 'EDIT', 'pk': 61",
                "{'addrow': 'entryentity2'}, {'addrow': 'entryentity2'}, {'addrow': 'entryentity2'}, {'addrow': 'entryentity2'},"
                + "{'addrow': 'entryentity2'}");
        assertTrue(r.model.contains("entryentity1=[entryentity1{id=0, seq=1, cunumber=fdebit, cuname=借方金额, refstrucentryid=213, calruleleft=#602},"
                + " entryentity1{id=0, seq=2, cunumber=fcredit, cuname=贷方金额, refstrucentryid=214, calruleright=#603}],"
                + " entryentity2=[entryentity2{id=0, seq=1, queryname=余额, calrule=#601}"), r.model);
        assertEquals(1, r.actions("showErrorNotification: 分户账主要用于分类查询").size(), r.actions.toString());
        // Rows are counted by splitting the model text on entryentity2{, so n rows give n + 1
        // pieces.
        assertEquals(5, r.model.split("entryentity2\\{").length - 1, r.model);
    }

    @Test
    void unpublishedChangesAreOfferedAndDiscardingThemRestoresThePublishedRules() {
        // Release status 0 marks the model as having unpublished changes, and one insert of temp
        // rule 899 is appended before the closing "] of the fixture's SQL list.
        String data = VlaData.DATA_AND_SQL.replace("\"lastreleasestatus\":\"4\"", "\"lastreleasestatus\":\"0\"")
                .replace("\"]", "\",\"insert into t_fah_vla_model_rule_tmp (fentryid, fid, fruletype, frefcalcruleid) values (899, 61, '2', 603)\"]");
        // Answering No discards the unpublished rows: 899 is deleted, and the temp table is
        // refilled from the published rules.
        Runner.Result r = run(data, "'status': 'EDIT', 'pk': 61", "{'confirm': 'show_notpublish_data', 'answer': 'No'}");
        assertTrue(r.actions.get(1).startsWith("showConfirm: 存在上一次修改未发布数据"), r.actions.toString());
        assertEquals("showSuccessNotification: 已清除上一次修改的未发布数据。", r.actions.get(r.actions.size() - 1));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("- t_fah_vla_model_rule_tmp {fentryid=899")), r.changes.toString());
        // Three inserts match the published rules shown in the earlier test: two channel rows and
        // one balance row.
        assertEquals(3, r.changes.stream().filter(c -> c.startsWith("+ t_fah_vla_model_rule_tmp")).count(), r.changes.toString());
    }

    @Test
    void keepingUnpublishedChangesShowsTheStoredFilterRuleOnItsRow() {
        // Adds a stored filter rule (type 0, direction C) that answering Yes must place on the
        // filter grid.
        String data = VlaData.DATA_AND_SQL.replace("\"lastreleasestatus\":\"4\"", "\"lastreleasestatus\":\"0\"")
                .replace("\"]", "\",\"insert into t_fah_vla_model_rule_tmp (fentryid, fid, fruletype, fseq, ftransdirection, fexpression,"
                        + " fexpressiondesc) values (898, 61, '0', 1, 'C', '{}', '全部')\"]");
        Runner.Result r = run(data, "'status': 'EDIT', 'pk': 61", "{'confirm': 'show_notpublish_data', 'answer': 'Yes'}");
        // The row keeps its stored id 898 and direction C.
        assertTrue(r.model.contains("entryentity=[entryentity{id=898, seq=1, filter=全部, filterdesc={}, vladc=C}]"), r.model);
    }

    @Test
    void savingANewModelWithoutAStructureAsksForOne() {
        // No refstructure is set, so the save is cancelled before anything is written.
        Runner.Result r = run(VlaData.DATA_AND_SQL, "'status': 'ADDNEW'", "{'set': 'number', 'value': 'ap_02'}, {'op': 'save'}");
        assertEquals(Arrays.asList("invokeOperation: save", "showErrorNotification: 请填写数据结构模型。", "operationCancelled: save"),
                r.actions.subList(r.actions.size() - 3, r.actions.size()));
        assertTrue(r.changes.isEmpty(), r.changes.toString());
    }
}
