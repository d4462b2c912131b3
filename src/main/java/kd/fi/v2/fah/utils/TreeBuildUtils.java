/*
 * Tree nodes for the reference fields of a source bill (fah_dvf_ref_expr records): expressions
 * defined on one of the bill's entries that formulas may name like fields. A reference field's
 * node id is its parent node's id, '#', and the record's number, the name a formula uses; its
 * text is the record's name. Only enabled records whose name contains the search text count.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeBuildUtils {
    public static final String REF_FIELD_NODE = "refFields";

    /** A "reference fields" node holding every reference field of the bill; null when it has none. */
    public static TreeNode createRefFldNodeByExpr4Dap(MainEntityType billEntity, String searchText) {
        if (billEntity == null) {
            return null;
        }
        List<TreeNode> children = refFieldNodes(billEntity.getName(), null, REF_FIELD_NODE, searchText);
        if (children.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode("", REF_FIELD_NODE, "引用字段");
        node.setIsOpened(true);
        node.setChildren(children);
        return node;
    }

    /**
     * The reference fields defined on one entry of the bill, as children of the given parent node;
     * none unless the entry is the source entry the caller works on (any entry when that is blank).
     */
    public static List<TreeNode> getRefFldNodesForEntryByExpr(String srcBillType, String srcBillEntry, String entryNumber,
                                                              String parentId, String searchText) {
        if (StringUtils.isNotBlank(srcBillEntry) && !srcBillEntry.equals(entryNumber)) {
            return new ArrayList<>();
        }
        return refFieldNodes(srcBillType, entryNumber, parentId, searchText);
    }

    private static List<TreeNode> refFieldNodes(String billType, String entry, String parentId, String searchText) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("srcbilltype", "=", billType));
        filters.add(new QFilter("enable", "=", "1"));
        if (entry != null) {
            filters.add(new QFilter("srcbillentry", "=", entry));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_dvf_ref_expr", "number,name", filters.toArray(new QFilter[0]), "number")) {
            String name = row.getString("name");
            if (StringUtils.isBlank(searchText) || (name != null && name.contains(searchText))) {
                TreeNode node = new TreeNode(parentId, parentId + "#" + row.getString("number"), name);
                node.setLeaf(true);
                nodes.add(node);
            }
        }
        return nodes;
    }
}
