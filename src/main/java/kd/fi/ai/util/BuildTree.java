/*
 * Tree helpers for the finance forms' left trees. searchTree copies a tree keeping only the
 * nodes whose text contains the search text together with the branches that lead to them; a kept
 * node with no kept children has no child list, so callers can tell leaves from branches.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class BuildTree {

    /** A copy of root holding the matching nodes and their ancestors; the root is always kept. */
    public static TreeNode searchTree(String text, TreeNode root) {
        TreeNode copy = copyOf(root);
        copy.setChildren(new ArrayList<>());
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                TreeNode found = search(text, child);
                if (found != null) {
                    copy.getChildren().add(found);
                }
            }
        }
        return copy;
    }

    private static TreeNode search(String text, TreeNode node) {
        List<TreeNode> kept = new ArrayList<>();
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = search(text, child);
                if (found != null) {
                    kept.add(found);
                }
            }
        }
        boolean matches = node.getText() != null && text != null && node.getText().contains(text);
        if (!matches && kept.isEmpty()) {
            return null;
        }
        TreeNode copy = copyOf(node);
        copy.setChildren(kept.isEmpty() ? null : kept);
        return copy;
    }

    private static TreeNode copyOf(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setIsOpened(true);
        copy.setLeaf(node.isLeaf());
        return copy;
    }
}
