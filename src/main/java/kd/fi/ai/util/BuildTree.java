/*
 * Tree helpers for the finance forms' left trees. searchTree copies a tree keeping only the
 * nodes whose text contains the search text together with the branches that lead to them; a kept
 * node with no kept children has no child list, so callers can tell leaves from branches.
 * simpleTextBuildTree turns an entity type into a field tree for formula editors, and
 * tranExpression rewrites an expression's field names into their captions.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.formula.excel.FormulaException;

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

    /**
     * The fields of an entity type as a tree: the root is the entity, its child "billhead" holds
     * one node per header field, and a base data field has the sub-nodes "<field>.id",
     * "<field>.number" and "<field>.name".
     */
    public static TreeNode simpleTextBuildTree(MainEntityType type) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        TreeNode head = new TreeNode(type.getName(), "billhead", "单据头");
        head.setIsOpened(true);
        root.addChild(head);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p == type.getPrimaryKey()) {
                continue;
            }
            TreeNode node = new TreeNode("billhead", p.getName(), p.getDisplayName().getLocaleValue());
            if (p instanceof BasedataProp) {
                for (String sub : new String[]{"id", "number", "name"}) {
                    TreeNode child = new TreeNode(p.getName(), p.getName() + "." + sub, node.getText() + "." + sub);
                    child.setLeaf(true);
                    node.addChild(child);
                }
            } else {
                node.setLeaf(true);
            }
            head.addChild(node);
        }
        return root;
    }

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    /**
     * The expression with each field name (or "field.sub" path) of the type replaced by its
     * caption; function names, keywords and unknown names stay. Unbalanced brackets fail.
     */
    public static String tranExpression(String expression, MainEntityType type) {
        int depth = 0;
        for (char c : expression.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            throw new FormulaException("括号不匹配：" + expression);
        }
        StringBuffer out = new StringBuffer();
        Matcher m = NAME.matcher(expression);
        while (m.find()) {
            String name = m.group();
            String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            IDataEntityProperty p = type == null ? null : type.getProperty(head);
            String caption = name;
            if (p != null && !(p instanceof EntryProp)) {
                caption = p.getDisplayName().getLocaleValue() + (name.contains(".") ? name.substring(name.indexOf('.')) : "");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(caption));
        }
        m.appendTail(out);
        return out.toString();
    }
}
