/*
 * Runs mapping-setting with the customer input left unset and checks that fah_dyn_mappingv3entry
 * builds one slot per mapping. The slots come back with a message naming the unset input, and the
 * dialog shows that message as a tip.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.v2.fah.formplugin.eventcenter.GroupFScripts;

class FahDynMappingV3EntryEditTest {

    @Test
    void eachMappingGetsASlotAndAnUnfedInputIsReported() {
        // the customer mapping's input is left unset: the slots come back with that message, shown as a tip, and the dialog stays open
        Runner.Result r = Runner.run(GroupFScripts.script("mapping-setting").replaceFirst("(?s),\\s*\\{\"click\": \"mentry2f3021\"\\}.*?\\]\\}\\]\\},",
                "]},"));
        // The rebuilt mentry2 columns, in order: the customer input, a mapping arrow with an empty
        // caption, the target field, the two output fields, and the owning org.
        assertTrue(r.actions.contains("[fah_dyn_mappingv3entry] updateControlMetadata: mentry2 {\"splitPage\":true,\"items\":["
                + "{\"key\":\"mentry2f3021\",\"caption\":\"客户\",\"visible\":true},{\"key\":\"mentry2mapto\",\"caption\":\"\",\"visible\":true},"
                + "{\"key\":\"mentry2target\",\"caption\":\"目标字段\",\"visible\":true},{\"key\":\"mentry2f3022\",\"caption\":\"是否生成\",\"visible\":true},"
                + "{\"key\":\"mentry2f3023\",\"caption\":\"金额\",\"visible\":true},{\"key\":\"mentry2ownorg\",\"caption\":\"适用组织\",\"visible\":true}]}"), r.output);
        assertTrue(r.actions.contains("[fah_dyn_mappingv3entry] setText: mapname1: 物料生成映射")
                && r.actions.contains("[fah_dyn_mappingv3entry] setComboItems: mentry2target: [3022=是否生成]"), r.output);
        // The slots are returned third from last. The message inside them ends with an escaped
        // \r\n.
        String slots = r.actions.get(r.actions.size() - 3);
        assertTrue(slots.startsWith("[fah_dyn_mappingv3entry] returnDataToParent: ")
                && slots.endsWith("\"showName\":\"“客户生成映射”中，“客户”未配置。\\r\\n\"}"), slots);
        assertEquals("showTipNotification: “客户生成映射”中，“客户”未配置。\r\n", r.actions.get(r.actions.size() - 1), r.output);
    }
}
