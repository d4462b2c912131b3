/*
 * Tree helpers for the finance forms' left trees. searchTree copies a tree keeping only the
 * nodes whose text contains the search text together with the branches that lead to them; a kept
 * node with no kept children has no child list, so callers can tell leaves from branches.
 * simpleTextBuildTree turns an entity type into a header field tree for formula editors.
 * The field trees of the expression dialogs come from EntityTreeUtil: buildTree gives the whole
 * tree, buildSimpleTree only the root's level (deeper levels follow from buildSimpleLevelTree as
 * the user expands nodes), and tranExpression writes an expression with the fields' captions in
 * place of their paths.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.formula.excel.FormulaException;
import kd.fi.ai.ExpressionType;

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

    /** The system variables a formula may use besides the entity's fields, with their captions. */
    static final List<String[]> SYSTEM_VARIABLES = Arrays.asList(new String[]{"@currentdate", "当前日期"},
            new String[]{"@currentuser", "当前用户"});

    /** The entity a dialog works on: an event class (by id) when isEvent is "true", else an entity by number. */
    public static MainEntityType getMainType(String isEvent, String id) {
        if ("true".equalsIgnoreCase(isEvent)) {
            return AiEventMetaUtil.getEntityType(Long.valueOf(id));
        }
        return EntityMetadataCache.getDataEntityType(id);
    }

    /**
     * The whole field tree. desc names the field the tree's pick goes into; readChild whether base
     * data fields show their data's fields; propClass the class a field must have (null for any).
     */
    public static TreeNode buildTree(MainEntityType type, String desc, ExpressionType exprType, boolean readChild,
                                     Class<?> propClass, boolean includeId) {
        return buildTree(type, desc, exprType, readChild, propClass, includeId, (Set<String>) null);
    }

    /** The whole field tree with only the given entries (all entries when entryFilter is null). */
    public static TreeNode buildTree(MainEntityType type, String desc, ExpressionType exprType, boolean readChild,
                                     Class<?> propClass, boolean includeId, Set<String> entryFilter) {
        return EntityTreeUtil.buildBillTree(EntityTreeUtil.getEntityFieldNodes(
                option(type, exprType, readChild, propClass, includeId, entryFilter, true)).getNodes());
    }

    /** The whole field tree, with or without the entries. */
    public static TreeNode buildTree(MainEntityType type, String desc, ExpressionType exprType, boolean readChild,
                                     Class<?> propClass, boolean includeId, boolean readEntry) {
        return EntityTreeUtil.buildBillTree(EntityTreeUtil.getEntityFieldNodes(
                option(type, exprType, readChild, propClass, includeId, null, readEntry)).getNodes());
    }

    /** The header's tree (no entries) plus nodes for the extended fields, named by their keys. */
    public static TreeNode buildTreeWithExt(MainEntityType type, String desc, ExpressionType exprType, boolean readChild,
                                            Class<?> propClass, boolean includeId, Set<String> extendedFields) {
        TreeNode root = buildTree(type, desc, exprType, readChild, propClass, includeId, false);
        if (extendedFields != null) {
            for (String field : extendedFields) {
                TreeNode node = EntityTreeUtil.node(root.getId(), root.getId() + "#" + field, field);
                root.addChild(node);
            }
        }
        return root;
    }

    private static EntityFieldTreeOption option(MainEntityType type, ExpressionType exprType, boolean readChild,
                                                Class<?> propClass, boolean includeId, Set<String> entryFilter,
                                                boolean readEntry) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(type);
        option.setExprType(exprType);
        option.setReadChild(readChild);
        option.setPropClass(propClass);
        option.setIncludeID(includeId);
        option.setEntryFilter(entryFilter);
        option.setReadEntryEntity(readEntry);
        return option;
    }

    /** The root and its own children only; nodes with children of their own wait to be expanded. */
    public static TreeNode buildSimpleTree(MainEntityType type, String desc, ExpressionType exprType, boolean readChild,
                                           Class<?> propClass, boolean includeId) {
        return buildSimpleTree(type, desc, exprType, readChild, propClass, includeId, null, false);
    }

    /** As buildSimpleTree, with only the given entries, and with a node of system variables when addSpecialNodes is set. */
    public static TreeNode buildSimpleTree(MainEntityType type, String desc, ExpressionType exprType, boolean readChild,
                                           Class<?> propClass, boolean includeId, Set<String> entryFilter,
                                           boolean addSpecialNodes) {
        TreeNode full = buildTree(type, desc, exprType, readChild, propClass, includeId, entryFilter);
        TreeNode root = collapsed(full);
        root.setIsOpened(true);
        root.setChildren(new ArrayList<>());
        for (TreeNode child : full.getChildren() == null ? new ArrayList<TreeNode>() : full.getChildren()) {
            root.addChild(collapsed(child));
        }
        if (addSpecialNodes) {
            TreeNode system = EntityTreeUtil.node(root.getId(), "system", "系统变量");
            system.setLeaf(false);
            for (String[] v : SYSTEM_VARIABLES) {
                system.addChild(EntityTreeUtil.node("system", "system#" + v[0], v[1]));
            }
            root.addChild(system);
        }
        return root;
    }

    /** The children of the node with this id (an entry key, or a base data field's node id), not expanded further. */
    public static List<TreeNode> buildSimpleLevelTree(MainEntityType type, String desc, ExpressionType exprType,
                                                      boolean readChild, Class<?> propClass, boolean includeId,
                                                      String nodeId) {
        return buildSimpleLevelTree(type, desc, exprType, readChild, propClass, includeId, null, nodeId);
    }

    /** As buildSimpleLevelTree, with only the given entries. */
    public static List<TreeNode> buildSimpleLevelTree(MainEntityType type, String desc, ExpressionType exprType,
                                                      boolean readChild, Class<?> propClass, boolean includeId,
                                                      Set<String> entryFilter, String nodeId) {
        TreeNode node = buildTree(type, desc, exprType, readChild, propClass, includeId, entryFilter).getTreeNode(nodeId);
        List<TreeNode> level = new ArrayList<>();
        if (node != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                level.add(collapsed(child));
            }
        }
        return level;
    }

    private static TreeNode collapsed(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setLeaf(node.isLeaf());
        return copy;
    }

    /**
     * A copy of the tree in which field nodes are kept when their text contains the search text
     * (or one of their children's does), while the root and the entry nodes always stay.
     */
    public static TreeNode searchTreeStillWithEntryNode(String text, TreeNode root) {
        TreeNode copy = collapsed(root);
        copy.setIsOpened(true);
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                boolean container = !child.getId().contains("#");
                TreeNode found = container ? searchTreeStillWithEntryNode(text, child) : search(text, child);
                if (found != null) {
                    copy.addChild(found);
                }
            }
        }
        return copy;
    }

    /**
     * The expression with each field path ("amount", "customer.name" or "{amount}") replaced by
     * the fields' captions joined by '.', such as "Customer.Name"; texts in quotes and names that
     * are no field stay as they are. Unbalanced brackets fail.
     */
    public static String tranExpression(String expression, MainEntityType type) {
        if (expression == null) {
            return "";
        }
        int depth = 0;
        char quote = 0;
        for (char c : expression.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            throw new FormulaException("括号不匹配：" + expression);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expression.indexOf(c, i + 1);
                if (end < 0) {
                    throw new FormulaException("unclosed text from position " + i);
                }
                out.append(expression, i, end + 1);
                i = end + 1;
            } else if (c == '{') {
                int end = expression.indexOf('}', i);
                if (end < 0) {
                    throw new FormulaException("unclosed \"{\" at position " + i);
                }
                out.append('{').append(caption(expression.substring(i + 1, end).trim(), type)).append('}');
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '@') {
                int j = i;
                while (j < expression.length() && (Character.isLetterOrDigit(expression.charAt(j))
                        || "_.@".indexOf(expression.charAt(j)) >= 0)) {
                    j++;
                }
                out.append(caption(expression.substring(i, j), type));
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String caption(String path, MainEntityType type) {
        for (String[] v : SYSTEM_VARIABLES) {
            if (v[0].equalsIgnoreCase(path)) {
                return v[1];
            }
        }
        if (type == null) {
            return path;
        }
        String[] parts = path.split("\\.");
        IDataEntityProperty p = type.findProperty(parts[0]);
        if (p == null) {
            return path;
        }
        StringBuilder caption = new StringBuilder(EntityTreeUtil.caption(p));
        for (int k = 1; k < parts.length; k++) {
            DynamicObjectType ref = p instanceof BasedataProp ? ((BasedataProp) p).getComplexType() : null;
            p = ref == null ? null : ref.getProperty(parts[k]);
            if (p == null) {
                return path;
            }
            caption.append('.').append(EntityTreeUtil.caption(p));
        }
        return caption.toString();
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

    /** The description in the current language, or the one built by the fallback when it is empty. */
    public static String multiLangDesc(String desc, java.util.function.Supplier<String> fallback) {
        return desc == null || desc.trim().isEmpty() ? fallback.get() : desc;
    }

    /**
     * An expression's text with field captions instead of field paths, for a source bill, or for an
     * event class (by id) when isEvent.
     */
    public static String tranVchTplFormula(kd.fi.ai.VchTplExpression expression, String srcBillType, boolean isEvent) {
        if (expression == null || expression.getExpression() == null) {
            return "";
        }
        return tranExpression(expression.getExpression(), getMainType(String.valueOf(isEvent), srcBillType));
    }
}
