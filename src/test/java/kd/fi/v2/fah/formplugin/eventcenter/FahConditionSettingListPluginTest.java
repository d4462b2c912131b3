/*
 * Checks the condition-setting list used as a picker, through the shared script and through a
 * variant that creates a new setting from the list.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahConditionSettingListPluginTest {

    @Test
    void referencesASettingWithTheTargetFieldAndConfirmsOneWithout() {
        Runner.Result r = GroupFScripts.run("condition-setting-list");
        // The expected order is: an error when nothing is chosen, a confirm when the referenced
        // rule lacks the caller's account field, a copy opened as ADDNEW with the copy flag, a
        // view of record 500, and finally 500 returned.
        assertEquals("error: 请选择“条件取值配置”。", r.actions.get(0));
        assertEquals("showConfirm: 您想引用的规则不包含“科目”字段，您可以在引用或复制后进行修改。 [OK, callback btn_copy]", r.actions.get(1));
        assertTrue(r.actions.get(2).startsWith("showForm: {\"formId\":\"fah_condition_setting\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"pkId\":501,")
                && r.actions.get(2).contains("\"is_f7_click_copy\":\"true\""), r.output);
        assertEquals("showForm: {\"formId\":\"fah_condition_setting\",\"showType\":\"Modal\",\"status\":\"VIEW\",\"pkId\":500,"
                + "\"closeCallBack\":\"fah_condition_setting\"}", r.actions.get(3));
        assertEquals("returnDataToParent: 500", r.actions.get(4));
        // Each row ends with its target fields joined by commas.
        assertTrue(r.rows.get(0).endsWith("targetfieldlistdesc=科目,摘要}") && r.rows.get(1).endsWith("targetfieldlistdesc=核算维度-客户}"), r.output);
    }

    @Test
    void aNewSettingFromTheListComesBackThroughItAndTakesTheCallersTargetField() {
        // The (?s) flag lets the pattern span lines, so everything from the do list to the end of
        // the script is swapped for new steps while the data and open parts stay.
        Runner.Result r = Runner.run(GroupFScripts.script("condition-setting-list").replaceFirst("(?s)\"do\": \\[.*",
                "\"do\": [{\"item\": \"btn_new\"}, {\"child\": [{\"set\": \"number\", \"value\": \"C3\"}, {\"item\": \"btn_close\"}]}]}"));
        // The new setting locks usage and source bill and entry, and takes the caller's target
        // field as its first caption.
        assertTrue(r.actions.contains("[fah_condition_setting] setEnable: false usage,srcbill,srcentry")
                && r.actions.contains("[fah_condition_setting] setCaption: cfg_show1: 科目"), r.output);
        // The child returns the new id 100001, and the list passes the same id to its own caller
        // two actions later.
        assertEquals("[fah_condition_setting] returnDataToParent: 100001", r.actions.get(r.actions.size() - 4));
        assertEquals("returnDataToParent: 100001", r.actions.get(r.actions.size() - 2));
    }
}
