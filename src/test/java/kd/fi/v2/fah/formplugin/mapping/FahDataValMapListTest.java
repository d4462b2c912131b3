/*
 * Exercises the value-mapping list with its group tree. The tree has two system first-level groups
 * and two second-level children under 1002. Tree buttons and list operations are guarded by group
 * level, system flag and existing mappings. Export needs exactly one selected row, uploads must be
 * xls or xlsx and open an import progress form, and permitted organisations limit lookups and
 * imports.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahDataValMapListTest {
    private static final String DATA = "'data': {'bos_org': [{'id': 100, 'number': 'O100', 'name': 'Head office'}],"
            + " 'fah_valmap_type_group': [{'id': 1001, 'number': 'G1', 'name': 'Purposes', 'level': 1, 'issystem': true},"
            + " {'id': 1002, 'number': 'G2', 'name': 'Org mapping', 'level': 1, 'issystem': true},"
            + " {'id': 2001, 'number': 'G21', 'name': 'Company map', 'parent': 1002, 'level': 2},"
            + " {'id': 2002, 'number': 'G22', 'name': 'Spare', 'parent': 1002, 'level': 2, 'issystem': true}],"
            + " 'fah_valmap_typenew': [{'id': 501, 'number': 'M1', 'name': 'Company codes', 'group': 2001, 'org': 100,"
            + " 'entryentity': [{'srcvalue': 'A', 'targetvalue': '1'}]}, {'id': 502, 'number': 'M2', 'group': 2001, 'org': 200}]}";

    @Test
    void guardsTheTreeButtonsByLevelAndUseAndExportsOneRow() {
        // The steps match the expected actions in order. Deleting 1002 is refused as a preset
        // first-level group, and new under 2001 is refused as a third level. Deleting 2001 is
        // refused because it holds mappings. A new mapping in 2001 is cancelled because the group
        // already has one without an org check. Editing 2002 is refused as preset, and export
        // without a selection is cancelled.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'list': 'fah_valmap_typenew'}, 'do': ["
                + "{'node': '1002'}, {'click': 'btndel'}, {'click': 'btnnew'}, {'node': '2001'}, {'click': 'btnnew'}, {'click': 'btndel'},"
                + "{'op': 'new'}, {'node': '2002'}, {'click': 'btnedit'}, {'node': '2001'}, {'op': 'export'}, {'select': [501]},"
                + "{'op': 'export'}, {'upload': 'toolbarap', 'urls': ['M1.csv']}, {'upload': 'toolbarap', 'urls': ['M1.xlsx']},"
                + "{'closed': 'fah_progress_valmap_ip', 'data': {'success': false}}]}");
        // Node clicks answer with refresh. The csv upload fails the format check, the xlsx upload
        // opens the import form with a new task id, and the closed callback with success false
        // shows the in-progress notice.
        assertEquals(Arrays.asList(
                "addNode: treeview: 8609760E-EF83-4775-A9FF-CCDEC7C0B689(全部)[1001(Purposes (G1)), 1002(Org mapping (G2))"
                        + "[2001(Company map (G21)), 2002(Spare (G22))]]",
                "refresh",
                "showTipNotification: 一级分组为系统预置的映射用途分类，不允许删除。",
                "refresh",
                "showTipNotification: 不能新增三级分组。",
                "showTipNotification: 该分组下已维护业财数据映射，不能删除。",
                "invokeOperation: new",
                "showTipNotification: 该映射分组已配置映射，且无组织校验，禁止继续新增该分组映射，请先新建二级分组在维护新增映射。",
                "operationCancelled: new",
                "refresh",
                "showTipNotification: 系统预置分组不能修改。",
                "refresh",
                "invokeOperation: export",
                "showTipNotification: 仅支持选择一条数据执行。",
                "operationCancelled: export",
                "invokeOperation: export",
                "download: attachment/download.do?formId=bos_list&path=tempfile/download.do?id=1&name=M1.xlsx",
                "error: 文件格式错误，必须为xls或xlsx文件。",
                "showForm: {\"formId\":\"fah_progress_valmap_ip\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"customParams\":"
                        + "{\"billFormId\":\"fah_valmap_typenew\",\"taskId\":100002,\"url\":\"M1.xlsx\"},\"closeCallBack\":\"fah_progress_valmap_ip\"}",
                "showErrorNotification: 导入中，导入结果请稍候查看导入日志。"), r.actions);
        assertEquals(1, r.rows.size());
    }

    @Test
    void withoutImportPermissionTheUploadIsRefusedAndLookupsKeepToPermittedOrgs() {
        // With permission limited to org 100, the org.number filter restricts both the column
        // filter and the F7 lookup to id in (100); action 0 is not checked.
        Runner.Result r = Runner.run("{'context': {'settings': {'permission.orgs': '100'}}, " + DATA
                + ", 'open': {'list': 'fah_valmap_typenew'}, 'do': [{'filterf7': 'org.number'}]}");
        assertEquals(Arrays.asList("filterColumnFilter: org.number: [id in (100)]", "filterF7Filter: org: [id in (100)]"),
                r.actions.subList(1, 3));
        // An empty permitted-org setting makes the upload fail with a missing import-permission
        // error instead of opening the import form.
        Runner.Result denied = Runner.run("{'context': {'settings': {'permission.orgs': ''}}, " + DATA
                + ", 'open': {'list': 'fah_valmap_typenew'}, 'do': [{'upload': 'toolbarap', 'urls': ['M1.xlsx']}]}");
        assertEquals("showErrorNotification: 无“业财数据映射”的“导入”权限，请联系管理员。", denied.actions.get(1));
    }
}
