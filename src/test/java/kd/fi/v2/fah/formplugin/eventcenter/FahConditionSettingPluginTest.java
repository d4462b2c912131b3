/*
 * Covers the condition-setting form, where nodes hold if and else rows.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahConditionSettingPluginTest {

    @Test
    void buildsNodesChecksOperatorsAndSendsTheBranchSettingsWithTheSave() {
        // One script walks the whole form: a node needs source bill and entry first, field
        // captions fill the value columns, operators are checked against field type and branch
        // count, and the save carries each branch's value settings.
        Runner.Result r = GroupFScripts.run("condition-setting");
        assertTrue(r.actions.contains("showTipNotification: 请先选择来源单据和单据分录。"), r.output);
        assertTrue(r.actions.contains("setCaption: cfg_show1: 数量") && r.actions.contains("setCaption: cfg_show2: 金额"), r.output);
        assertTrue(r.actions.contains("showErrorNotification: 字段为布尔/数值类型时，比较符不允许选择在…中，不在…中。"), r.output);
        assertTrue(r.actions.contains("showErrorNotification: 仅支持在比较符为“等于”的节点设置多分支，当前节点存在多分支，请删除分支后修改比较符。"), r.output);
        assertTrue(r.actions.contains("showErrorNotification: 否则行无法新增行。"), r.output);
        assertTrue(r.actions.contains("saved: fah_condition_setting 100001"), r.output);
        String model = r.model;
        // The if row of N1 compares qty using operator 1 against a decimal constant 5 and points
        // to N2.
        assertTrue(model.contains("node=N1, node_show=N1, entrytype=0, field=qty, fieldname=物料明细.数量, operator=1, oprvaluetype=3,"
                + " value={\"dataType\":\"Decimal\",\"value\":5}, value_show=5, nextnode=N2, valuesetting=0"), model);
        // The else row of N1 has an empty display name and refers to value setting 8001, whose
        // first column shows 10.
        assertTrue(model.contains("node=N1, node_show=, entrytype=1,") && model.contains("valuesetting=8001, valuesetting_show=, cfg_show1=10,"), model);
        assertTrue(model.contains("seq=3, node=N2, node_show=N2, entrytype=0") && model.contains("seq=4, node=N2, node_show=, entrytype=1"), model);
        // cfgjson is keyed by value-setting id 8001, then by field and branch as qty#0, and stores
        // the constant 10 for im_saloutbill.
        assertTrue(model.contains("cfgjson={\"8001\":{\"qty#0\":{\"asstAct\":false,\"branchId\":8001,\"fieldValueSetList\":[{\"billType\":"
                + "\"im_saloutbill\",\"branchSeq\":0,\"enableMapFailedDef\":false,\"fieldValueSetEntry\":[],\"filterRule\":\"qty\","
                + "\"getValueType\":\"CONSTANT_VALUE\",\"groupSeq\":0,\"textValue\":\"10\"}]"), model);
    }

    @Test
    void aNodeKeepsOneIfRowAndDeletingANodeRenumbersTheLaterOnes() {
        // Three nodes are added and row 0 is pointed at N3. Deleting the single entry at row 2 is
        // refused with the cannot-delete-all-branches error, and deleting that node through
        // btn_deletenode leaves four rows.
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill', 'name': 'x'}]},"
                + " 'open': {'form': 'fah_condition_setting'}, 'do': [{'item': 'btn_addnode'}, {'item': 'btn_addnode'}, {'item': 'btn_addnode'},"
                + " {'set': 'nextnode', 'value': 'N3', 'row': 0}, {'selectrows': 'entryentity', 'rows': [2]}, {'op': 'deleteentry'},"
                + " {'selectrows': 'entryentity', 'rows': [2]}, {'item': 'btn_deletenode'}]}");
        assertTrue(r.actions.contains("showErrorNotification: 不能删除节点下所有条件分支。"), r.output);
        String model = r.model;
        // The count of entrytype= in the model gives the number of rows left.
        assertEquals(4, model.split("entrytype=").length - 1, model);
        // N3 disappears because the later node is renumbered N2, and row 0's nextnode follows it
        // to N2.
        assertTrue(model.contains("seq=1, node=N1, node_show=N1, entrytype=0") && model.contains("nextnode=N2,")
                && model.contains("node=N2, node_show=N2, entrytype=0") && !model.contains("N3"), model);
    }
}
