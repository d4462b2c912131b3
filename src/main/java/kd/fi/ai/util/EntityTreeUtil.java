/*
 * Builds a whole field tree of an entity at once, as the field tree shows it while a search is
 * active: the entity's root node with the header node and the entry nodes, each holding its fields
 * and, for base data fields, the fields of the referenced data down to the maximum level. With a
 * search text only the fields whose caption or key contains it are kept, with the nodes that lead
 * to them, all opened.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils;

public class EntityTreeUtil {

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
