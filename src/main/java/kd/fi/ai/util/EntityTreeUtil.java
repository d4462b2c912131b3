/*
 * Builds the field tree of an entity. The root's id is the entity number; the header's fields hang
 * under the root and each entry is a node (id: the entry key) holding its fields and sub-entries.
 * A field node's id is its container's id, '#', and the field's path, the path being what a
 * formula names it by ("entry#material", "entry#material.name"). Base data fields hold one level
 * of the fields of the data they refer to. For the bill field tree during a search, the whole tree
 * of a DVF input is built at once: the header node and the entry nodes with their fields and the
 * referenced data's fields down to the maximum level, keeping only fields whose caption or key
 * holds the search text, with the nodes that lead to them, all opened.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils;

public class EntityTreeUtil {
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        TreeNode root = node("", type.getName(), type.getDisplayName().toString());
        root.setLeaf(false);
        result.getNodes().add(root);
        addContainer(option, result, type, type.getName(), true);
        return result;
    }

    private static void addContainer(EntityFieldTreeOption option, EntityFieldTreeResult result, EntityType container,
                                     String containerId, boolean header) {
        for (IDataEntityProperty p : container.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                continue;
            }
            String name = p.getName();
            String path = header || !("id".equals(name) || "seq".equals(name)) ? name : containerId + "." + name;
            if ("seq".equals(name) || (name.equals(container.getPrimaryKeyName()) && !option.isIncludeID())) {
                result.getNonFields().add(path);
                continue;
            }
            List<TreeNode> children = new ArrayList<>();
            if (p instanceof BasedataProp && option.isReadChild()) {
                DynamicObjectType ref = ((BasedataProp) p).getComplexType();
                for (IDataEntityProperty sub : ref == null ? new ArrayList<IDataEntityProperty>() : ref.getProperties()) {
                    boolean pk = sub.getName().equals(ref.getPrimaryKeyName());
                    if (!(sub instanceof DynamicCollectionProperty) && (!pk || option.isIncludeID()) && fits(option, sub)) {
                        children.add(node(containerId + "#" + path, containerId + "#" + path + "." + sub.getName(),
                                caption(sub)));
                    }
                }
            }
            if (!fits(option, p) && children.isEmpty()) {
                continue;
            }
            TreeNode field = node(containerId, containerId + "#" + path, caption(p));
            field.setLeaf(children.isEmpty());
            result.getNodes().add(field);
            result.getNodes().addAll(children);
        }
        if (!option.isReadEntryEntity()) {
            return;
        }
        for (IDataEntityProperty p : container.getProperties()) {
            if (p instanceof EntryProp && (option.getEntryFilter() == null || option.getEntryFilter().contains(p.getName()))) {
                EntityType entry = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                TreeNode node = node(containerId, entry.getName(), entry.getDisplayName().toString());
                node.setLeaf(false);
                result.getNodes().add(node);
                addContainer(option, result, entry, entry.getName(), false);
            }
        }
    }

    private static boolean fits(EntityFieldTreeOption option, IDataEntityProperty p) {
        return option.getPropClass() == null || option.getPropClass().isInstance(p);
    }

    static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    static TreeNode node(String parentId, String id, String text) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setLeaf(true);
        return node;
    }

    /** Links the flat nodes by their parent ids; the node without a parent is the root. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        TreeNode root = null;
        for (TreeNode n : nodes) {
            byId.put(n.getId(), n);
        }
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent != null && parent != n) {
                parent.addChild(n);
            } else if (root == null) {
                root = n;
            }
        }
        if (root != null) {
            root.setIsOpened(true);
        }
        return root;
    }

    /** The main entity's whole tree under its root node, or null when the parameter names no entity. */
    public static TreeNode getEntityFieldNodes(DVFPropWinInputParam param) {
        DVFEntityFilterInfo info = param.getMainEntityInfo();
        MainEntityType type = info == null ? null : FahQueryEntitySrcType.getMainEntityType(info.getEntityType());
        if (type == null) {
            return null;
        }
        DVFFieldFilterInfo filter = param.getDefaultFieldFilter() == null ? new DVFFieldFilterInfo() : param.getDefaultFieldFilter();
        String search = filter.getSearchText();
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        List<TreeNode> groups = TreeBuildUtils.getTreeNodesByParent(type.getName(), type, "", 0, info.getMaxLevel(),
                filter.getRequiredComponentTypes(), filter.getRequiredDataType(), filter.getRequiredPropTypes(), true,
                info.getEntryNumbers(), filter.isExcludedBasePropWithOrg(), filter.getFilterMode(), filter.isBanBaseProp());
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode group : groups) {
            EntityType groupType = TreeBuildUtils.HEAD_FIELD.equals(group.getId()) ? type : type.getAllEntities().get(group.getId());
            List<TreeNode> fields = fill(group.getId(), groupType, "", 0, info, filter, search);
            if (!fields.isEmpty() || StringUtils.isEmpty(search)) {
                group.setChildren(fields);
                group.setIsOpened(true);
                kept.add(group);
            }
        }
        root.setChildren(kept);
        root.setIsOpened(true);
        return root;
    }

    private static List<TreeNode> fill(String parentId, EntityType type, String prefix, int level, DVFEntityFilterInfo info,
                                       DVFFieldFilterInfo filter, String search) {
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode node : TreeBuildUtils.getTreeNodesByParent(parentId, type, prefix, level, info.getMaxLevel(),
                filter.getRequiredComponentTypes(), filter.getRequiredDataType(), filter.getRequiredPropTypes(), false,
                info.getEntryNumbers(), filter.isExcludedBasePropWithOrg(), filter.getFilterMode(), filter.isBanBaseProp())) {
            List<TreeNode> children = new ArrayList<>();
            if (!node.isLeaf()) {
                String last = node.getId().substring(node.getId().lastIndexOf('.') + 1);
                EntityType ref = kd.bos.entity.EntityMetadataCache.getDataEntityType(
                        ((kd.bos.entity.property.BasedataProp) type.getProperty(last)).getBaseEntityId());
                children = fill(node.getId(), ref, node.getId(), level + 1, info, filter, search);
            }
            boolean matches = StringUtils.isEmpty(search) || node.getText().contains(search) || node.getId().contains(search);
            if (matches || !children.isEmpty()) {
                node.setChildren(children.isEmpty() ? node.getChildren() : children);
                node.setIsOpened(!children.isEmpty());
                kept.add(node);
            }
        }
        return kept;
    }
}
