/*
 * Tests the form that edits the organisations a mapping type applies to, fed three org rows for
 * type 501. Org 100 is passed as the creating org, and org 200 is flagged custom. Row deletion
 * refuses the creating org and an org that already has mapping data. The org picker adds only orgs
 * not yet listed. OK returns the remaining rows to the parent as a Base64 string, which the helper
 * turns back into ids.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Runner;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

class FahValMapOrgEditTest {
    private static final String DATA = "'data': {'bos_org': [{'id': 100, 'number': 'O100', 'name': 'Head office'},"
            + " {'id': 200, 'number': 'O200', 'name': 'Branch'}, {'id': 300, 'number': 'O300', 'name': 'Plant'}],"
            + " 'fah_valmap_type_org': [{'id': 1, 'maptype': 501, 'ownorg': 100}, {'id': 2, 'maptype': 501, 'ownorg': 200, 'iscustom': true},"
            + " {'id': 3, 'maptype': 501, 'ownorg': 300}]}";

    /**
     * Deserialises the Base64 string into MappingValueTypeOrg objects and renders their getId
     * values as a list string such as [100, 200, 300].
     */
    private static String ids(String base64) {
        List<MappingValueTypeOrg> orgs = SerializationUtils.deSerializeFromBase64(base64);
        List<Long> ids = new ArrayList<>();
        for (MappingValueTypeOrg o : orgs) {
            ids.add(o.getId());
        }
        return ids.toString();
    }

    @Test
    void deletesOnlyFreeRowsAddsNewPickedOrgsAndReturnsTheRows() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_valmap_orgedit', 'params': {'MAP_TYPE_ID': 501,"
                + " 'grouptype': 'accounting_purposes', 'createorg': 100, 'checkstatus': '0'}}, 'do': ["
                + "{'selectrows': 'entryentity', 'rows': [0]}, {'op': 'deleteentry'}, {'selectrows': 'entryentity', 'rows': [1]},"
                + " {'op': 'deleteentry'}, {'selectrows': 'entryentity', 'rows': [2]}, {'op': 'deleteentry'}, {'item': 'add_row'},"
                + " {'closed': 'orgrangeSelected', 'rows': [{'pk': 100, 'number': 'O100', 'name': 'Head office'},"
                + " {'pk': 300, 'number': 'O300', 'name': 'Plant'}]}, {'click': 'btnok'}]}");
        // The first action sets the label saying that orgs under one group must not repeat.
        assertEquals("setText: labelap: 一个分组下适用组织不能重复。", r.actions.get(0));
        assertTrue(r.actions.contains("showTipNotification: 创建组织不能删除。"));
        assertTrue(r.actions.contains("showTipNotification: 组织“Branch(O200)”已存在映射数据，请先删除组织对应的映射数据再进行删除。"));
        // Only the first two deletions are cancelled, so the row for org 300 is removed; picking
        // 100 and 300 adds back only 300, which gives [100, 200, 300].
        assertEquals(2, r.actions(("operationCancelled")).size());
        assertTrue(r.actions.contains("showForm: {\"formId\":\"bos_orgtreelistf7\",\"billFormId\":\"bos_org\",\"showType\":\"Modal\","
                + "\"status\":\"ADDNEW\",\"customParams\":{\"orgFuncId\":\"10\"},\"closeCallBack\":\"orgrangeSelected\"}"), r.actions.toString());
        String returned = r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length());
        assertEquals("[100, 200, 300]", ids(returned));
        assertEquals("close", r.actions.get(r.actions.size() - 1));
    }

    @Test
    void selectCustomKeepsPermittedOrgsAndFlagsDuplicates() {
        // dupcheck maps an org id to a list of sets: org 200 gets a non-empty set and org 300 an
        // empty one, which show as red and green cells.
        Map<Long, List<Set<Integer>>> dup = new HashMap<>();
        dup.put(200L, Collections.singletonList(new HashSet<>(Arrays.asList(1, 2))));
        dup.put(300L, Collections.singletonList(new HashSet<>()));
        // permorg holds only 200 and 300, so the form keeps just those orgs; row 0 is org 200, and
        // row 1, the one selected, is org 300.
        String perm = SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList(200L, 300L)));
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_valmap_orgedit', 'params': {'MAP_TYPE_ID': 501,"
                + " 'mode': 'selectCustom', 'permorg': '" + perm + "', 'dupcheck': '" + SerializationUtils.serializeToBase64(dup) + "'}},"
                + " 'do': [{'selectrows': 'entryentity', 'rows': [1]}, {'click': 'btnok'}]}");
        assertTrue(r.actions.contains("setCellStyle: entryentity: [repeat@0=red]"), r.actions.toString());
        assertTrue(r.actions.contains("setCellStyle: entryentity: [repeat@1=green]"), r.actions.toString());
        assertEquals("[300]", ids(r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length())));
    }
}
