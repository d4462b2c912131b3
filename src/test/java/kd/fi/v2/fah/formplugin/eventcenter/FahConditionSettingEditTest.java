/*
 * Plays the dispatch-condition script against the condition field dialog and checks row
 * validation, the five-row limit and the zone returned to the caller.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahConditionSettingEditTest {

    @Test
    void checksTheRowsLimitsThemToFiveAndGivesNewRowsAFreeColumn() {
        Runner.Result r = GroupFScripts.run("dispatch-condition");
        // Validation gathers each blank column of a row into one tip, one line per column, and
        // names the row by its 1-based number.
        assertTrue(r.actions.contains("showTipNotification: 第2行“值来源”为空。\n第2行“字段别名”为空。"), r.output);
        // Adding past five rows is refused and the newentry operation is cancelled.
        assertTrue(r.actions.contains("showTipNotification: 分流条件最多维护5条数据。") && r.actions.contains("operationCancelled: newentry"), r.output);
        // The returned zone lists every row with its source field, caption and db column, and a
        // basedata row also carries its entity id and field type.
        assertTrue(r.actions.contains("[fah_cond_setting] returnDataToParent: {\"enable\":true,\"fieldSettings\":[{\"baseEntityId\":\"bd_customer\","
                + "\"dbfield\":\"fkey2\",\"fieldType\":\"basedata\",\"fieldname\":\"客户\",\"fieldsource\":\"customer\"},{\"dbfield\":\"fkey1\","
                + "\"fieldname\":\"物料明细.物料.编码\",\"fieldsource\":\"material.number\"}],\"index\":\"1\",\"zone\":\"billentry\"}"), r.output);
        assertTrue(r.model.contains("seq=1, fieldname=客户, fieldsource=customer, fieldsourceshow=客户, dbfield=fkey2"), r.model);
    }
}
