/*
 * Checks the branch value-setting dialog: its title and value types come from the field
 * configuration of the source page field, and a picked bill field returns as the branch setting.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahDynFieldValSetDetailEditTest {

    @Test
    void aPickedBillFieldGoesBackAsTheBranchSetting() {
        Runner.Result r = GroupFScripts.run("dyn-field-valset-detail");
        assertEquals("setFormTitle: 摘要", r.actions.get(0));
        assertTrue(r.actions.contains("setComboItems: valsettype: [0=固定值, 1=来源字段, 2=表达式]"), r.output);
        // The result is the second-to-last action; dynFldVal is a base64-tagged JSON string, so
        // its inner quotes appear escaped.
        String back = r.actions.get(r.actions.size() - 2);
        assertTrue(back.startsWith("returnDataToParent: {\"dynFldDesc\":\"物料明细.数量\",\"dynFldVal\":\"base64:{")
                && back.contains("\\\"getValueType\\\":\\\"SOURCE_FIELD\\\"") && back.contains("\\\"textValue\\\":\\\"qty\\\""), back);
    }

    @Test
    void withoutAFieldConfigurationItAsksForOne() {
        // Naming a page field that has no configuration makes the dialog ask for one.
        Runner.Result r = Runner.run(GroupFScripts.script("dyn-field-valset-detail").replace("\"sourcePageField\": \"summary\"",
                "\"sourcePageField\": \"nosuch\""));
        assertTrue(r.actions.contains("showTipNotification: 不存在字段配置信息，请先配置。"), r.output);
    }
}
