/*
 * Builds the nodes of the bill field trees. A node's id is the field's path (see
 * FahEntityMetaHelper): the header fields hang under a "headField" node and each entry's fields
 * under a node whose id is the entry's key; a base data field can be opened to show the fields of
 * the data it references, down to the tree's maximum level. Which fields are offered follows the
 * tree's field filter: with the Required_Type mode only fields of the required property classes,
 * value type and base data entities (base data fields also while they can be opened further,
 * unless a base data entity is required);
 * base data fields may be left out, and so may org fields of referenced data. Reference fields
 * (fah_dvf_ref_expr) of an entry are nodes whose id is their expression configuration id; for
 * the formula editors, a reference field's node id is its parent node's id, '#', and the record's
 * number, with only enabled records whose name contains the search text.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.enums.DVFFilterModeEnum;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;

public class TreeBuildUtils {

    /** Id of the node that holds the header fields. */
    public static final String HEAD_FIELD = "headField";

    private TreeBuildUtils() {
    }

    /**
     * The children of a node. Under the root (isRoot) they are the header node and the nodes of the
     * entries (only those in entryNumbers, when it has any); otherwise the offered fields of the
     * given entity type, their ids prefixed with prefix, at the given level.
     */
    public static List<TreeNode> getTreeNodesByParent(String parentId, EntityType type, String prefix, int level, int maxLevel,
                                                      Set<Class<?>> requiredComponentTypes, Class<?> requiredDataType,
                                                      List<String> basePropTypes, boolean isRoot, List<String> entryNumbers,
                                                      boolean excludedBasePropWithOrg, DVFFilterModeEnum filterMode,
                                                      boolean banBaseProp) {
        List<TreeNode> nodes = new ArrayList<>();
        if (type == null) {
            return nodes;
        }
        if (isRoot) {
            TreeNode head = new TreeNode(parentId, HEAD_FIELD, ResManager.loadKDString("单据头", "TreeBuildUtils_0", "fi-ai-formplugin"));
            head.setChildren(new ArrayList<>());
            nodes.add(head);
            if (type instanceof MainEntityType) {
                for (Map.Entry<String, EntityType> e : ((MainEntityType) type).getAllEntities().entrySet()) {
                    EntityType entry = e.getValue();
                    if (entry == type || (entryNumbers != null && !entryNumbers.isEmpty() && !entryNumbers.contains(e.getKey()))) {
                        continue;
                    }
                    TreeNode node = new TreeNode(parentId, e.getKey(), entry.getDisplayName().getLocaleValue());
                    node.setChildren(new ArrayList<>());
                    nodes.add(node);
                }
            }
            return nodes;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            boolean isBase = p instanceof BasedataProp;
            if (isBase && banBaseProp) {
                continue;
            }
            if (level > 0 && excludedBasePropWithOrg && p instanceof OrgProp) {
                continue;
            }
            boolean canOpen = isBase && level + 1 < maxLevel && ((BasedataProp) p).getBaseEntityId() != null;
            // with a required base data entity, a field that could be opened must be of it too
            boolean requiredBase = basePropTypes != null && !basePropTypes.isEmpty();
            if (filterMode == DVFFilterModeEnum.Required_Type && (!canOpen || requiredBase)
                    && !matches(p, requiredComponentTypes, requiredDataType, basePropTypes)) {
                continue;
            }
            String id = StringUtils.isEmpty(prefix) ? p.getName() : prefix + "." + p.getName();
            TreeNode node = new TreeNode(parentId, id, p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            node.setLeaf(!canOpen);
            if (canOpen) {
                node.setChildren(new ArrayList<>());
            }
            nodes.add(node);
        }
        return nodes;
    }

    /** Whether a field is of each required kind given: property class, value type and base data entity. */
    static boolean matches(IDataEntityProperty p, Set<Class<?>> componentTypes, Class<?> dataType, List<String> basePropTypes) {
        if (componentTypes != null && !componentTypes.isEmpty() && componentTypes.stream().noneMatch(c -> c.isInstance(p))) {
            return false;
        }
        if (dataType != null && (p.getPropertyType() == null || !dataType.isAssignableFrom(p.getPropertyType()))) {
            return false;
        }
        return basePropTypes == null || basePropTypes.isEmpty()
                || p instanceof BasedataProp && basePropTypes.contains(((BasedataProp) p).getBaseEntityId());
    }

    /** Marks the nodes opened. */
    public static void openNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                n.setIsOpened(true);
            }
        }
    }

    /** Nodes of the extra properties of an entity that it has, first under the header or entry node. */
    public static List<TreeNode> getExtPropertyNode(EntityType type, List<String> extProperties, String parentId, boolean isHead) {
        List<TreeNode> nodes = new ArrayList<>();
        if (type == null || extProperties == null) {
            return nodes;
        }
        for (String name : extProperties) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != null) {
                TreeNode node = new TreeNode(parentId, name, p.getDisplayName() == null ? name : p.getDisplayName().getLocaleValue());
                node.setLeaf(true);
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** A lazy root node for each further entity of the tree (its id is the entity's number). */
    public static void addExtEntityNode(DVFPropWinInputParam param, TreeView treeView) {
        for (PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo> ext : param.getExtEntities()) {
            MainEntityType type = FahQueryEntitySrcType.getMainEntityType(ext.getKey().getEntityType());
            if (type == null) {
                continue;
            }
            TreeNode node = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
            node.setChildren(new ArrayList<>());
            treeView.addNode(node);
        }
    }

    /**
     * The further entities built whole under the search, and the reference fields of the source
     * bill's entry (from the dyn_param map) whose name matches it.
     */
    public static void addExtEntityNodeWithRefFld(DVFPropWinInputParam param, TreeView treeView, String refFldParam) {
        for (PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo> ext : param.getExtEntities()) {
            DVFPropWinInputParam one = new DVFPropWinInputParam(ext.getKey(), ext.getValue());
            TreeNode node = kd.fi.ai.util.EntityTreeUtil.getEntityFieldNodes(one);
            if (node != null) {
                treeView.addNode(node);
            }
        }
        if (StringUtils.isNotBlank(refFldParam)) {
            Map<?, ?> map = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(refFldParam, Map.class);
            String bill = (String) map.get("RefField_srcBillType");
            String entry = (String) map.get("RefField_srcBillEntry");
            String search = param.getDefaultFieldFilter() == null ? null : param.getDefaultFieldFilter().getSearchText();
            List<TreeNode> refs = new ArrayList<>();
            for (TreeNode n : getRefFldNodesForEntry(bill, entry, "refField")) {
                if (StringUtils.isEmpty(search) || n.getText().contains(search)) {
                    refs.add(n);
                }
            }
            if (!refs.isEmpty()) {
                TreeNode group = new TreeNode(null, "refField", ResManager.loadKDString("参考字段", "TreeBuildUtils_1", "fi-ai-formplugin"));
                group.setChildren(refs);
                group.setIsOpened(true);
                treeView.addNode(group);
            }
        }
    }

    /**
     * The enabled reference fields of a bill's entry, as leaf nodes under parentId: the id is the
     * field's expression configuration id and the text its number and name.
     */
    public static List<TreeNode> getRefFldNodesForEntry(String srcBillType, String entryNumber, String parentId) {
        if (StringUtils.isEmpty(srcBillType) || StringUtils.isEmpty(entryNumber)) {
            return Collections.emptyList();
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_dvf_ref_expr", "number,name,exprdvfcfgid",
                new QFilter[]{new QFilter("srcbilltype", "=", srcBillType), new QFilter("srcbillentry", "=", entryNumber),
                    new QFilter("enable", "=", "1")}, "number")) {
            TreeNode node = new TreeNode(parentId, row.getString("exprdvfcfgid"), row.getString("number") + "." + row.getString("name"));
            node.setLeaf(true);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The entries a dispatch condition's field tree may open: the bill itself (its header) and the
     * bill area's entry with the entries above it.
     */
    public static List<String> getAllEntities(String billArea, String bill) {
        List<String> entries = new ArrayList<>();
        entries.add(bill);
        MainEntityType type = FahQueryEntitySrcType.getMainEntityType(bill);
        if (type != null && StringUtils.isNotEmpty(billArea)) {
            for (EntityType t = type.getAllEntities().get(billArea); t != null && t != type; t = (EntityType) t.getParent()) {
                entries.add(t.getName());
            }
        }
        return entries;
    }

    /** The entity type a base data field refers to, or null. */
    static EntityType refType(IDataEntityProperty p) {
        return p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null
                ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()) : null;
    }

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
