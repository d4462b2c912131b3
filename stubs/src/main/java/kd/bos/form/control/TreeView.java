/* Stand-in for the host platform: a tree control; it holds its nodes, the focused node and its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** The focused node of the tree, as the client reports it. */
    public class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            TreeNode node = find(focusNodeId);
            if (node == null) {
                return null;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", node.getId());
            map.put("parentid", node.getParentid());
            map.put("text", node.getText());
            return map;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        record("addNode", node);
    }

    public void addNodes(List<TreeNode> nodes) {
        roots.addAll(nodes);
        record("addNodes", nodes);
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    /** Replaces the node that has the same id, wherever it is in the tree. */
    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old == null) {
            return;
        }
        old.setText(node.getText());
        old.setColor(node.getColor());
        old.setImg(node.getImg());
        record("updateNode", node);
    }

    /** Removes the node with this id, wherever it is in the tree. */
    public void deleteNode(String nodeId) {
        if (!remove(roots, nodeId)) {
            return;
        }
        record("deleteNode", nodeId);
    }

    private static boolean remove(List<TreeNode> nodes, String nodeId) {
        if (nodes == null) {
            return false;
        }
        for (TreeNode n : nodes) {
            if (nodeId.equals(n.getId())) {
                nodes.remove(n);
                return true;
            }
            if (remove(n.getChildren(), nodeId)) {
                return true;
            }
        }
        return false;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public void setRootVisible(boolean visible) {
        record("setRootVisible", visible);
    }

    public void expand(String nodeId) {
        record("expand", nodeId);
    }

    public List<TreeNode> getNodes() {
        return roots;
    }

    public TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addListener(queryListeners, listener);
    }

    /** A user opens a node: its children are asked for from the query listeners. */
    public void queryChildren(String nodeId) {
        TreeNode node = find(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    /** Focuses a node without sending its children to the client. */
    public void focusNodeWithoutChildren(TreeNode node) {
        focusNode(node);
        record("focusNode", node == null ? null : node.getId());
    }

    /** A listener added again (by the plugin and by the list view) is held once. */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(clickListeners, listener);
    }

    /** A user's click on a node: it gets the focus, then treeNodeClick fires. */
    public void nodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** Clicks a node, from the server side as the user would; a list with this tree then loads its rows again. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).reloadRows();
        }
    }

    private void record(String action, Object detail) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record(action, getKey() + ": " + detail);
        }
    }
}
