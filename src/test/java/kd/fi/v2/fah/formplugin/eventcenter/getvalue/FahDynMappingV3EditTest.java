/*
 * Runs the mapping-setting script through the mapping group dialog and checks the lookup, the
 * embedded slot page, the field tree and the single MAPPING value that comes back. Each mapping of
 * the group is carried inside that value with its target field, and the dialog then closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.v2.fah.formplugin.eventcenter.GroupFScripts;

class FahDynMappingV3EditTest {

    @Test
    void theGroupsMappingsAreEmbeddedAndTheirSettingGoesBackAsOneMapping() {
        Runner.Result r = GroupFScripts.run("mapping-setting");
        // The group lookup is limited to children of 1003 with id 2001.
        assertTrue(r.actions.contains("showLookup: fah_valmap_type_group [parent = 1003 and (id in (2001))] callback mappinggroup"), r.output);
        assertTrue(r.actions.contains("setVisible: false pagepanel"), r.output);
        // the customer slot's field tree offers only customer fields
        assertTrue(r.actions.contains("[fah_billfieldtree] addNodes: treeviewap: [customer(客户)[]]"), r.output);
        // The returned value is the second-to-last action, and close is the last.
        String back = r.actions.get(r.actions.size() - 2);
        assertTrue(back.startsWith("returnDataToParent: {\"dynFldDesc\":\"生成条件映射\",\"dynFldVal\":\"base64:{"), back);
        assertTrue(back.contains("\\\"getValueType\\\":\\\"MAPPING\\\"") && back.contains("\\\"mappingGroupId\\\":2001"), back);
        // Both mappings, 501 for material and 502 for customer, are embedded with their parameter,
        // sequence and target field.
        assertTrue(back.contains("\\\"mappingId\\\":502,\\\"outputDataType\\\":\\\"BaseProp\\\",\\\"param\\\":\\\"customer\\\",\\\"seq\\\":1,"
                + "\\\"targetFieldId\\\":3022,\\\"textValue\\\":\\\"customer\\\"")
                && back.contains("\\\"mappingId\\\":501,\\\"outputDataType\\\":\\\"BaseProp\\\",\\\"param\\\":\\\"material\\\",\\\"seq\\\":1,"
                + "\\\"targetFieldId\\\":3012,\\\"textValue\\\":\\\"material\\\""), back);
        assertEquals("close", r.actions.get(r.actions.size() - 1));
    }
}
