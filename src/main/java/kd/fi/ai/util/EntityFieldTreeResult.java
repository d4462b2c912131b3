/*
 * The nodes of an entity's field tree as a flat list linked by parent ids, and the keys of the
 * fields the tree leaves out (sequence numbers, and primary keys unless they are offered).
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> nonFields = new ArrayList<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getNonFields() {
        return nonFields;
    }
}
