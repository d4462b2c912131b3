/*
 * Stand-in for the host platform: a list whose entity names a grouping tree in its metadata
 * ("tree": {"entity": group entity, "field": the listed entity's group field}). Opening fires
 * refreshNode for the root and fills "treeview" with the groups; clicking a group node limits
 * the rows to that group and the groups beneath it.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView, TreeNodeClickListener {
    private final TreeListModel treeModel;
    private final String groupField;
    private TreeNode root;

    public TreeListView(ListShowParameter parameter) {
        super(parameter);
        JSONObject tree = getMeta().getJSONObject("tree");
        this.treeModel = new TreeListModel(tree.getString("entity"));
        this.groupField = tree.getString("field");
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void open() {
        super.open();
        RefreshNodeEvent e = new RefreshNodeEvent(this, TreeListModel.ROOT_ID);
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(e);
            }
        });
        root = treeModel.loadRoot("全部");
        TreeView tree = getControl("treeview");
        tree.addNode(root);
        tree.focusNode(root);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeNode node = root.getTreeNode(String.valueOf(e.getNodeId()));
        if (node == null || TreeListModel.ROOT_ID.equals(node.getId())) {
            setGroupFilter(null);
        } else {
            List<Long> ids = new ArrayList<>();
            collect(node, ids);
            setGroupFilter(new QFilter(groupField, "in", ids));
        }
    }

    private static void collect(TreeNode node, List<Long> ids) {
        ids.add(Long.valueOf(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, ids);
            }
        }
    }
}
