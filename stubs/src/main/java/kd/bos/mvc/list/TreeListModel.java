/*
 * Stand-in for the host platform: the model of a tree list's grouping tree: the group entity,
 * the query parameters its nodes are loaded with ("order") and the node text format, in which
 * {name} and {code} stand for a group's name and number.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel {
    /** Id of the tree's root node, above the first-level groups. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final String groupEntity;
    private final Map<String, Object> queryParas = new LinkedHashMap<>();
    private String textFormat = "{name}";

    public TreeListModel(String groupEntity) {
        this.groupEntity = groupEntity;
    }

    public String getGroupEntity() {
        return groupEntity;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    /** The root node with the groups beneath it, as the tree shows them. */
    public TreeNode loadRoot(String rootText) {
        TreeNode root = new TreeNode(null, ROOT_ID, rootText);
        Object order = queryParas.get("order");
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        List<Object[]> links = new ArrayList<>();
        for (DynamicObject g : QueryServiceHelper.query(groupEntity, "id,number,name,parent", new QFilter[0],
                order == null ? "id" : order.toString())) {
            String id = g.getString("id");
            TreeNode node = new TreeNode(null, id, textFormat.replace("{name}", String.valueOf(g.getString("name")))
                    .replace("{code}", String.valueOf(g.getString("number"))));
            byId.put(id, node);
            links.add(new Object[]{node, g.getLong("parent")});
        }
        for (Object[] link : links) {
            TreeNode node = (TreeNode) link[0];
            TreeNode parent = byId.get(String.valueOf(link[1]));
            node.setParentid(parent == null ? ROOT_ID : parent.getId());
            (parent == null ? root : parent).addChild(node);
        }
        return root;
    }
}
