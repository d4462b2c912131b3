/*
 * Builds and drives the left-hand tree of a reference field expression list, and runs the list's
 * new, copy and disable actions. initTree builds a tree of cloud, app, bill and entry nodes, plus
 * an accounting event branch. It caches the root, the selected node and the per-node bill lists in
 * the page cache. determineNodeLevel and setQFilterByLevel later read that cache back to classify
 * the clicked node and filter the list. The tree, search, new, copy and disable helpers all share
 * state only through IPageCache keys. So initTree must run before any of the lookups that depend
 * on the cached root or bill lists.
 */
package kd.fi.v2.fah.formplugin.eventcenter.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Holds only static helpers and keeps no state of its own; everything that must survive between
 * requests goes through the IPageCache passed in by the plugin.
 */
public class FahDvfRefExprUtil {
    public static final Log log = LogFactory.getLog(FahDvfRefExprUtil.class);

    /**
     * 新增：从列表打开的参数填充
     */
    public static void fillFromListParams(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // These custom params are set by openNewRefExprForm when the form is opened from the list.
        // A missing or empty value leaves the matching field as it is, so a form opened any other
        // way keeps its defaults.
        String srcBillType = (String) view.getFormShowParameter().getCustomParam("param_src_bill_type");
        String srcBillEntry = (String) view.getFormShowParameter().getCustomParam("param_src_bill_entry");
        if (StringUtils.isNotEmpty(srcBillType)) {
            // The bill type is written by number, not by primary key, because the tree passes bill
            // type identifiers as strings.
            model.setItemValueByNumber("srcbilltype", srcBillType);
        }
        if (StringUtils.isNotEmpty(srcBillEntry)) {
            model.setValue("srcbillentry", srcBillEntry);
        }
    }

    /* *****************************************************************************************
     *
     * 左侧树形列表相关
     *
     * *****************************************************************************************
     */

    /**
     * 获取要禁用的参考字段ID列表
     *
     * @param pageCache 页面缓存
     * @return 参考字段ID集合
     */
    public static Set<?> getDisableRefId(IPageCache pageCache) {
        // The same string doubles as the confirm callback id used in disableRefExpr, so the ids
        // cached here belong to the confirm box that is currently open.
        String idsStr = pageCache.get("disable_ref_confirm_call_back_id");
        if (StringUtils.isEmpty(idsStr)) {
            return Collections.emptySet();
        }
        // The element type of the returned set is whatever the JSON parse yields into a raw
        // HashSet; callers pass it on to updateEnable unchanged.
        return FahSerializeHelper.getInstance().parse(idsStr, HashSet.class);
    }

    /**
     * 存储要禁用的参考字段ID列表
     *
     * @param pageCache 页面缓存
     * @param refIds    参考字段ID集合
     */
    public static void putDisableRefId(IPageCache pageCache, Set<Long> refIds) {
        // A null or empty set writes nothing, so any value stored earlier under this key stays in
        // place.
        if (CollectionUtils.isEmpty(refIds)) {
            return;
        }
        pageCache.put("disable_ref_confirm_call_back_id", FahSerializeHelper.getInstance().toJSONString(refIds));
    }

    /**
     * 清除要禁用的参考字段ID列表
     *
     * @param pageCache 页面缓存
     */
    public static void removeDisableRefId(IPageCache pageCache) {
        // Called after the disable confirm box closes, whatever the answer, so stale ids cannot be
        // disabled by a later confirmation.
        pageCache.remove("disable_ref_confirm_call_back_id");
    }

    /**
     * 获取树形列表根节点
     *
     * @param pageCache 页面缓存
     * @return 根节点
     */
    public static TreeNode getRootNode(IPageCache pageCache) {
        // The root is written by initTree after each rebuild. A null return means the tree has not
        // been built on this page yet, and searchInTree and the entry filter then do nothing.
        String rootStr = pageCache.get("root_node");
        if (StringUtils.isEmpty(rootStr)) {
            return null;
        }
        return FahSerializeHelper.fromJsonString(rootStr, TreeNode.class);
    }

    /**
     * 存储树形列表根节点
     *
     * @param pageCache 页面缓存
     * @param curNode   根节点
     */
    public static void putRootNode(IPageCache pageCache, TreeNode curNode) {
        if (curNode == null) {
            return;
        }
        pageCache.put("root_node", FahSerializeHelper.toJsonString(curNode));
    }

    /**
     * 获取当前选中的树形列表节点
     *
     * @param pageCache 页面缓存
     * @return 当前树形列表节点
     */
    public static TreeNode getCurrentNode(IPageCache pageCache) {
        // Reads a single node serialized as JSON; returns null when nothing has been stored.
        String rootStr = pageCache.get("current_node");
        if (StringUtils.isEmpty(rootStr)) {
            return null;
        }
        return FahSerializeHelper.fromJsonString(rootStr, TreeNode.class);
    }

    /**
     * 存储当前选中的树形列表节点
     *
     * @param pageCache 页面缓存
     * @param curNode   当前树形列表节点
     */
    public static void putCurrentNode(IPageCache pageCache, TreeNode curNode) {
        if (curNode == null) {
            return;
        }
        pageCache.put("current_node", FahSerializeHelper.toJsonString(curNode));
    }

    /**
     * 获取业务云或业务应用下的单据列表
     *
     * @param pageCache      页面缓存
     * @param cloudOrAppId   业务云或业务应用ID
     * @return 单据编码列表
     */
    public static List<String> getLeftTreeBillList(IPageCache pageCache, String cloudOrAppId) {
        // The key is the prefix joined directly to the node id, for example the prefix followed by
        // the cloud id. determineNodeLevel treats any non-empty list under a node id as proof that
        // the node is a cloud or app node.
        String billInfo = pageCache.get("cloud_or_app_to_bill" + cloudOrAppId);
        if (StringUtils.isEmpty(billInfo)) {
            return Collections.emptyList();
        }
        return FahSerializeHelper.fromJsonArrayString(billInfo, String.class);
    }

    /**
     * 存储左侧树形列表的单据列表信息
     * 用于业务云或业务应用下的单据列表筛选查询
     *
     * @param pageCache      页面缓存
     * @param cloudOrAppId   业务云或业务应用ID
     * @param billInfo       单据编码列表
     */
    public static void putLeftTreeBillList(IPageCache pageCache, String cloudOrAppId, Collection<String> billInfo) {
        // Empty lists are never stored. A cloud or app with no bills therefore has no key, and
        // determineNodeLevel cannot classify it as cloud_or_app.
        if (CollectionUtils.isEmpty(billInfo)) {
            return;
        }
        pageCache.put("cloud_or_app_to_bill" + cloudOrAppId,
                FahSerializeHelper.toJsonString(billInfo));
    }



    /**
     * 存储当前左侧树形成选中的节点ID
     *
     * @param pageCache        页面缓存
     * @param selectedNodeId   左侧树形成选中的节点ID
     */
    public static void putSelectedNodeId(IPageCache pageCache, String selectedNodeId) {
        // The id can be the root id, a cloud or app id, a bill type id, an entry node id of the
        // form billType.entryKey, or a numeric reference field id.
        pageCache.put("selected_node_id", selectedNodeId);
    }

    /**
     * 获取当前左侧树形成选中的节点ID
     *
     * @param pageCache 页面缓存
     * @return          左侧树形成选中的节点ID
     */
    public static String getSelectedNodeId(IPageCache pageCache) {
        return pageCache.get("selected_node_id");
    }

    /**
     * 存储当前左侧树形成选中的节点层级
     *
     * @param pageCache        页面缓存
     * @param selectedNodeLevel 左侧树形成选中的节点层级
     */
    public static void putSelectedNodeLevel(IPageCache pageCache, String selectedNodeLevel) {
        // The level string is one of the values returned by determineNodeLevel, and
        // setQFilterByLevel switches on it.
        pageCache.put("selected_node_level", selectedNodeLevel);
    }

    /**
     * 获取当前左侧树形成选中的节点层级
     *
     * @param pageCache 页面缓存
     * @return          左侧树形成选中的节点层级
     */
    public static String getSelectedNodeLevel(IPageCache pageCache) {
        return pageCache.get("selected_node_level");
    }

    /**
     * 存储树形中搜索匹配的节点
     *
     * @param pageCache   页面缓存
     * @param searchText  搜索值
     * @param searchNodes 树形中搜索匹配的节点
     */
    public static void putSearchNodes(IPageCache pageCache, String searchText, List<TreeNode> searchNodes) {
        // An empty or null list removes the key rather than storing an empty array, so the next
        // search with the same text starts over from a fresh tree search.
        if (CollectionUtils.isEmpty(searchNodes)) {
            pageCache.remove("search_nodes" + searchText);
            return;
        }
        pageCache.put("search_nodes" + searchText,
                FahSerializeHelper.toJsonString(searchNodes));
    }

    /**
     * 获取树形中搜索匹配的节点
     *
     * @param pageCache   页面缓存
     * @param searchText  搜索值
     * @return            树形中搜索匹配的节点
     */
    public static List<TreeNode> gettSearchNodes(IPageCache pageCache, String searchText) {
        // Search results are cached per exact search text, so a different text never reuses
        // another text's remaining matches.
        String searchNodesJson = pageCache.get("search_nodes" + searchText);
        if (StringUtils.isEmpty(searchNodesJson)) {
            return Collections.emptyList();
        }
        return FahSerializeHelper.fromJsonArrayString(searchNodesJson, TreeNode.class);
    }

    /* *****************************************************************************************
     *
     * 初始化树形列表
     *
     * *****************************************************************************************
     */

    public static void initTree(AbstractTreeListPlugin plugin, TreeView treeView) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();

        // Read before the tree is rebuilt, so the previously selected node can be focused again
        // after a refresh.
        String selectedNodeId = FahDvfRefExprUtil.getSelectedNodeId(pageCache);

        // Clears the control first, because the whole tree is rebuilt from scratch on every call.
        treeView.deleteAllNodes();

        // Filled as a side effect of building the tree by the two DAO calls in createBillNodes and
        // createEventNodes. It maps a cloud or app id to the bill types under it.
        Map<String, List<String>> billDataInfo = new HashMap<>();
        TreeNode root = initBillTree(billDataInfo);
        treeView.addNode(root);

        //渲染节点
        TreeNode focusNode = null;
        if (StringUtils.isNotEmpty(selectedNodeId)) {
            // Numeric ids are reference field nodes. Those nodes are not part of the tree built
            // here, since entry nodes start with empty child lists, so the id is mapped to its
            // entry node id. For example, a reference with bill type B and entry E becomes "B.E".
            if (StringUtils.isNumeric(selectedNodeId)) {
                Long refId = ObjectConverterFactory.getLong(selectedNodeId);
                if (refId != null) {
                    EvtReferenceFieldDto dto = FahReferenceFieldDao.queryDvfRefExprById(refId);
                    if (dto != null) {
                        selectedNodeId = dto.getSrcBillType() + "." + dto.getSrcBillEntry();
                    }
                }
            }
            // getTreeNode searches the freshly built tree; if the old selection no longer exists,
            // focusNode stays null and the fallback below applies.
            TreeNode selectedTreeNode = root.getTreeNode(selectedNodeId);
            if (null != selectedTreeNode) {
                focusNode = selectedTreeNode;
            }
        }
        // Without a usable previous selection, the first child of the root is focused, or the root
        // itself when the tree is empty.
        if (null == focusNode) {
            List<TreeNode> children = root.getChildren();
            if (null != children && !children.isEmpty()) {
                focusNode = children.get(0);
            } else {
                focusNode = root;
            }
        }
        treeView.focusNodeWithoutChildren(focusNode);
        // Simulates a click so the plugin's normal click handling runs for the focused node.
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        // Cached so that search, level detection and the entry filter can work on the same tree
        // without rebuilding it.
        FahDvfRefExprUtil.putRootNode(pageCache, root);

        // Stores each cloud or app bill list under its own key. These entries are what
        // determineNodeLevel and the cloud_or_app filter depend on.
        for (Map.Entry<String, List<String>> cloudAppEntry : billDataInfo.entrySet()) {
            final String cloudOrAppId = cloudAppEntry.getKey();
            final List<String> bills = cloudAppEntry.getValue();
            FahDvfRefExprUtil.putLeftTreeBillList(pageCache, cloudOrAppId, bills);
        }
        // Refreshes the list control so it reflects the restored selection.
        view.updateView("billlistap");
    }

    /**
     * 构建树形的根节点
     */
    private static TreeNode initBillTree(Map<String, List<String>> billDataInfo) {
        // The root uses the fixed id "tree_root" and is created opened. Bill nodes are built
        // before event nodes because createEventNodes looks up the finance cloud node that
        // createBillNodes may already have added.
        TreeNode root = createTreeNode("", "tree_root",
                ResManager.loadKDString("已注册接入的单据列表", "FahDvfRefExprUtil_0",
                        "fi-ai-formplugin"), true);

        // 1. 创建普通单据树型
        createBillNodes(billDataInfo, root);

        // 2. 创建会计事件树型
        createEventNodes(billDataInfo, root);

        return root;
    }

    /**
     * 构建单据树型
     */
    static void createBillNodes(Map<String, List<String>> billDataInfo, TreeNode root) {
        Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
        Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();
        // The DAO fills all three maps. Judging by how they are read below, cloudAndAppMap goes
        // cloud id to (app id to app name), and bizAppAndEntityMap goes app id to (bill type id to
        // bill name).
        FahRegBillDao.getNormalBillTreeNode(cloudAndAppMap, bizAppAndEntityMap, billDataInfo);
        // Without any cloud-to-app data there is nothing to nest, so no cloud nodes are added at
        // all.
        if (cloudAndAppMap.isEmpty()) {
            return;
        }

        // Cloud nodes follow the order of getAllBizClouds. Clouds missing from cloudAndAppMap are
        // skipped.
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("id");
            Map<String, String> appMap = cloudAndAppMap.get(cloudId);
            if (null == appMap) {
                continue;
            }

            String cloudName = cloud.getString("name");
            // The cloud node's parent id is the literal root id, so getParentid on it returns
            // "tree_root".
            TreeNode cloudNode = createTreeNode("tree_root", cloudId, cloudName, false);
            root.addChild(cloudNode);

            for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
                String appId = appEntry.getKey();
                String appName = appEntry.getValue();
                // The app node is created up front but attached only when a bill map exists for
                // it. Apps without bills never appear in the tree.
                TreeNode appNode = createTreeNode(cloudId, appId, appName, false);

                Map<String, String> entityMap = bizAppAndEntityMap.get(appId);
                if (null == entityMap) {
                    continue;
                }
                cloudNode.addChild(appNode);

                for (Map.Entry<String, String> entry : entityMap.entrySet()) {
                    String billTypeId = entry.getKey();
                    String billTypeName = entry.getValue();
                    // Bill type nodes use the bill type id as node id. That is why
                    // loadRefExprChildNodes and the filters can treat a node id as a bill type.
                    TreeNode billTypeNode = createTreeNode(appId, billTypeId, billTypeName, false);
                    appNode.addChild(billTypeNode);

                    // 创建单据头分录字段节点
                    createEntryNodes(billTypeId, billTypeNode);
                }
            }
        }
    }

    /**
      * 构建事件树型
     */
    static void createEventNodes(Map<String, List<String>> billDataInfo, TreeNode root) {
        // A LinkedHashMap keeps the group order produced by the DAO, so the event groups appear in
        // that order.
        Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
        FahRegBillDao.getEvtBillTreeNode(eventGroupMap, billDataInfo);
        if (eventGroupMap.isEmpty()) {
            return;
        }
        for (TreeNode groupNode : eventGroupMap.values()) {
            List<TreeNode> eventBillNodes = groupNode.getChildren();
            if (eventBillNodes != null) {
                for (TreeNode eventBillNode : eventBillNodes) {
                    // Event bill nodes are marked non-leaf so the entry nodes added under them can
                    // be expanded.
                    eventBillNode.setLeaf(false);
                    createEntryNodes(eventBillNode.getId(), eventBillNode);
                }
            }
        }
        // All event groups hang under a single app node whose parent is the finance cloud id.
        TreeNode eventAppNode = createTreeNode(FormBuilderConstant.CLOUD_FI_ID, FormBuilderConstant.BIZ_APP_ID,
                ResManager.loadKDString("会计事件库", "FahDvfRefExprUtil_1",
                        "fi-ai-formplugin"), false);
        eventAppNode.addChildren(new ArrayList<>(eventGroupMap.values()));

        TreeNode fiNode = root.getTreeNode(FormBuilderConstant.CLOUD_FI_ID);
        if (null != fiNode) {
            // Inserted at index 0 so the event library appears before the ordinary apps of the
            // finance cloud.
            fiNode.addChild(0, eventAppNode);
        } else {
            // When no ordinary bills were registered under the finance cloud, its node is created
            // here so the event library still has a parent.
            TreeNode cloudNode = createTreeNode("tree_root", FormBuilderConstant.CLOUD_FI_ID,
                    ResManager.loadKDString("财务云", "FahDvfRefExprUtil_2",
                            "fi-ai-formplugin"), false);
            root.addChild(cloudNode);
            cloudNode.addChild(0, eventAppNode);
        }
    }

    /**
     * 创建单据分录字段节点
     *
     * @param billTypeId 单据类型标识
     * @param billTypeNode     单据根节点
     */
    static void createEntryNodes(String billTypeId, TreeNode billTypeNode) {
        // Any failure while reading entity metadata is logged and swallowed. One broken bill type
        // then loses only its entry nodes instead of stopping the whole tree build.
        try {
            // 1. 获取主实体类型
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(billTypeId);
            // With no main entity type, the bill node keeps no entry children.
            if (mainEntityType == null) {
                return;
            }

            // 2. 获取所有子实体（包括分录和单据头）
            final Map<String, EntityType> allEntities = mainEntityType.getAllEntities();

            // 3. 遍历子实体，创建分录节点
            for (Map.Entry<String, EntityType> entityEntry : allEntities.entrySet()) {
                // getAllEntities includes the header entity as well as the entries, keyed by
                // entity key.
                String entryKey = entityEntry.getKey();
                EntityType entryType = entityEntry.getValue();

                // 4. 过滤不需要的分录
                // 4.1 别名为空跳过
                if (StringUtils.isEmpty(entryType.getAlias())) {
                    // Entities without an alias are skipped, and so are JSON sub-entries and link
                    // entries below, so only real entry tables become nodes.
                    continue;
                }
                // 4.2 排除Json类型
                if (entryType instanceof JsonSubEntryType) {
                    continue;
                }
                // 4.3 排除链接分录
                if (entryType instanceof LinkEntryType) {
                    continue;
                }

                // 5. 处理单据头显示名称
                String entryName;
                // The header entity's key equals the bill type id, and it gets a fixed localized
                // name instead of its display name.
                if (entryKey.equals(billTypeId)) {
                    // 单据头：使用"单据头"作为显示名称
                    entryName = ResManager.loadKDString("单据头", "FahDvfRefExprUtil_7",
                            "fi-ai-formplugin");
                } else {
                    entryName = entryType.getDisplayName().toString();
                }

                // 6. 构建分录节点ID
                String entryNodeId = buildEntryNodeId(billTypeId, entryKey);

                // 7. 创建分录节点
                TreeNode entryNode = createTreeNode(billTypeId, entryNodeId, entryName,
                        "#90b73c", false);
                // Entry nodes are not marked as leaves and start with an empty child list. Their
                // reference field children are supplied separately by loadRefExprChildNodes.
                entryNode.setChildren(new ArrayList<>(4));
                billTypeNode.addChild(entryNode);
            }
        } catch (Exception e) {
            // 如果获取实体类型失败，记录日志但不影响其他节点的创建
            log.error("构建单据分录和参考字段节点失败，单据类型: " + billTypeId, e);
        }
    }

    /**
     * 加载单据分录下的参考字段子节点
     */
    public static List<TreeNode> loadRefExprChildNodes(String entryNodeId) {
        // Returns an empty list for ids without a dot, such as bill or cloud nodes, so only entry
        // nodes get children.
        final List<TreeNode> result = new ArrayList<>(8);

        // 1. 从分录节点ID中解析出单据类型和分录
        int separatorIndex = entryNodeId.indexOf(".");
        if (separatorIndex < 0) {
            return result;
        }

        // Splits at the first dot. For example "billA.entryX" gives bill type "billA" and entry
        // "entryX". Any later dots stay in the entry key.
        String billTypeId = entryNodeId.substring(0, separatorIndex);
        String entryKey = entryNodeId.substring(separatorIndex + 1);

        // 2. 查询该分录下的所有参考字段表达式
        final List<EvtReferenceFieldDto> refFields = FahReferenceFieldDao.queryReferenceFieldByBillType(
                billTypeId, Collections.singletonList(entryKey));

        // 3. 创建参考字段表达式的子节点
        for (EvtReferenceFieldDto refField : refFields) {
            // The node id is the numeric reference field id. determineNodeLevel relies on that to
            // recognize a refexpr node.
            String fid = String.valueOf(refField.getId());
            String refName = String.format(ResManager.loadKDString("参考字段：%1$s", "FahDvfRefExprUtil_8",
                    "fi-ai-formplugin"), refField.getFieldName());

            // 创建参考字段表达式节点，使用entryNodeId作为父节点，设置为叶子节点
            TreeNode refNode = createTreeNode(entryNodeId, fid, refName,
                    "#f2a74e", false);
            // Reference nodes are the only nodes explicitly marked as leaves.
            refNode.setLeaf(true);

            result.add(refNode);
        }
        return result;
    }

    /**
     * 创建树形节点
     *
     * @return 树节点
     */
    private static TreeNode createTreeNode(String parentId, String id, String name, boolean isOpened) {
        // Delegates with black text; the overload below also sets the parent id, which the tree
        // uses to nest the node.
        return createTreeNode(parentId, id, name, "#000000", isOpened);
    }

    /**
     * 创建树形节点
     *
     * @return 树节点
     */
    private static TreeNode createTreeNode(String parentId, String id, String name, String color, boolean isOpened) {
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        node.setColor(color);
        node.setIsOpened(isOpened);
        return node;
    }

    /**
     * 构建分录节点ID
     */
    public static String buildEntryNodeId(String billTypeId, String entryKey) {
        // Produces ids such as "billA.entryX". The first dot is the only separator the parsers in
        // this class look for.
        return billTypeId + "." + entryKey;
    }

    /**
     * 从分录节点ID解析分录标识
     */
    public static String parseEntryKeyFromNodeId(String entryNodeId) {
        // Returns everything after the first dot; an id without a dot is returned unchanged, as if
        // it were already an entry key.
        int separatorIndex = entryNodeId.indexOf(".");
        if (separatorIndex >= 0) {
            return entryNodeId.substring(separatorIndex + 1);
        }
        return entryNodeId;
    }

    /* *****************************************************************************************
     *
     * 复制
     *
     * *****************************************************************************************
     */

    public static void doCopy(AbstractTreeListPlugin plugin, List<Long> selectedIds) {
        IFormView view = plugin.getView();

        // Requires a non-empty selection; only the first selected id is copied.
        final Long srcId = selectedIds.get(0);
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(srcId);
        showParameter.setFormId("fah_dvf_ref_expr");
        // Opened in ADDNEW status with the source pk and the iscopy flag. The close callback
        // "tblcopy" lets the list plugin react when the tab closes.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("iscopy", Boolean.TRUE);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "tblcopy"));
        view.showForm(showParameter);
    }

    /* *****************************************************************************************
     *
     * 新增
     *
     * *****************************************************************************************
     */

    /**
     * 在指定单据下新增参考字段表达式
     */
    public static void openNewRefExprFormByBill(AbstractTreeListPlugin plugin) {
        // On a bill node the selected id is the bill type itself, so no entry is preset.
        String billTypeId = FahDvfRefExprUtil.getSelectedNodeId(plugin.getPageCache());
        if (StringUtils.isEmpty(billTypeId)) {
            return;
        }
        openNewRefExprForm(plugin, billTypeId, null);
    }

    /**
     * 在指定分录下新增参考字段表达式
     */
    public static void openNewRefExprFormByEntry(AbstractTreeListPlugin plugin) {
        String entryNodeId = FahDvfRefExprUtil.getSelectedNodeId(plugin.getPageCache());
        if (StringUtils.isEmpty(entryNodeId)) {
            return;
        }

        // 从分录节点ID解析出单据类型和分录标识
        int separatorIndex = entryNodeId.indexOf(".");
        // A selected id without a dot is not an entry node id, so nothing is opened.
        if (separatorIndex < 0) {
            return;
        }

        String billTypeId = entryNodeId.substring(0, separatorIndex);
        String entryKey = entryNodeId.substring(separatorIndex + 1);
        openNewRefExprForm(plugin, billTypeId, entryKey);
    }

    /**
     * 在选中参考字段表达式所在的单据分录下新增参考字段表达式
     */
    public static void openNewRefExprFormByRef(AbstractTreeListPlugin plugin) {
        // 参考字段节点：节点ID即参考字段表达式ID
        Long refId = ObjectConverterFactory.getLong(FahDvfRefExprUtil.getSelectedNodeId(plugin.getPageCache()));
        // A null or zero id stops early, before any database query.
        if (refId == null || refId.equals(0L)) {
            return;
        }

        // 根据参考字段表达式ID获取参考字段实体信息
        EvtReferenceFieldDto dto = FahReferenceFieldDao.queryDvfRefExprById(refId);
        if (dto == null) {
            return;
        }

        // Presets the new form with the same bill type and entry as the selected reference field.
        openNewRefExprForm(plugin, dto.getSrcBillType(), dto.getSrcBillEntry());
    }

    /**
     * 打开新增参考字段表达式表单
     */
    public static void openNewRefExprForm(AbstractTreeListPlugin plugin, String billType, String entryNumber) {
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_dvf_ref_expr");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Always opens an empty new record; only the preset params differ between callers.
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 传递预设参数
        if (!StringUtils.isEmpty(billType)) {
            // Empty values are not passed at all, which leaves fillFromListParams nothing to set
            // for them.
            showParameter.setCustomParam("param_src_bill_type", billType);
        }
        if (!StringUtils.isEmpty(entryNumber)) {
            showParameter.setCustomParam("param_src_bill_entry", entryNumber);
        }
        // The close callback key "tblnew" lets the list plugin act when the new tab closes.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "tblnew"));
        plugin.getView().showForm(showParameter);
    }

    /* *****************************************************************************************
     *
     * 禁用
     *
     * *****************************************************************************************
     */

    /**
     * 禁用参考字段表达式
     */
    public static void disableRefExpr(AbstractTreeListPlugin plugin) {
        IListView view = (IListView) plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        // The permission check runs first, so a user without disable rights gets only an error
        // notification and no data is read.
        boolean checkPermission = PermissionServiceHelper.checkPermission(
                Long.valueOf(ContextUtil.getUserId()), "2FMS=8GUFGGN", "fah_dvf_ref_expr",
                PermissonType.DISABLE.getPermId());
        if (!checkPermission) {
            view.showErrorNotification(ResManager.loadKDString(
                    "没有“参考字段”的“禁用”权限，请联系管理员。", "FahDvfRefExprList_0",
                    "fi-ai-formplugin"));
            return;
        }

        // 查询勾选的参考字段表达式ID
        List<Long> selectedIds = view.getSelectedRows()
                .stream()
                .map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // With no rows ticked there is nothing to do, and no message is shown.
        if (selectedIds.isEmpty()) {
            return;
        }

        // The DVF config id is loaded with the records because the reference check below is done
        // per config, not per expression.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                "fah_dvf_ref_expr", "number,name,enable,exprdvfcfgid.id",
                new QFilter("id", "in", selectedIds).toArray());
        StringBuilder disableTips = new StringBuilder();
        Set<Long> enableIds = new HashSet<>(objs.length);
        Set<Long> cfgIds = new HashSet<>(objs.length);
        // Records whose enable value is "1" are collected for disabling. Every other record adds a
        // "already disabled" line to the tips.
        for (DynamicObject obj : objs) {
            // 只处理启用状态的参考字段表达式
            if ("1".equals(obj.getString("enable"))) {
                enableIds.add(obj.getLong("id"));
                // 获取DVF配置ID
                cfgIds.add(obj.getLong("exprdvfcfgid.id"));
                continue;
            }
            disableTips.append(String.format(ResManager.loadKDString("%1$s：数据已为禁用状态。",
                    "FahDvfRefExprList_1", "fi-ai-formplugin"),
                    obj.getString("number"))).append("\r\n");
        }
        if (disableTips.length() > 0) {
            // The failure count is selected minus enabled. For example, 5 ticked with 3 enabled
            // reports "5 total, 2 failed".
            view.showConfirm(String.format(ResManager.loadKDString(
                    "共“%1$d”条数据，禁用失败“%2$d”条。", "FahDvfRefExprList_4",
                    "fi-ai-formplugin"), selectedIds.size(),
                    (selectedIds.size() - enableIds.size())), disableTips.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
        // When nothing selected is enabled, the work stops after the tips message.
        if (enableIds.isEmpty()) {
            return;
        }
        // 判断DVF配置是否已被引用
        Set<Long> existCfgIds = FahReferenceFieldDao.checkRefFldIsReferenced(
                cfgIds.stream()
                        .map(String::valueOf)
                        .collect(Collectors.toSet()));
        // checkRefFldIsReferenced takes the config ids as strings and returns the referenced ones
        // as Longs. An empty result means every enabled record can be disabled at once.
        if (existCfgIds.isEmpty()) {
            // 参考字段未被引用，直接禁用
            FahReferenceFieldDao.updateEnable(enableIds, "0");
            // One operation log entry is written per disabled record.
            saveOpLog(enableIds);
            // The success toast is skipped when the tips confirm box was already shown, so the
            // user sees only one message.
            if (disableTips.length() <= 0) {
                view.showSuccessNotification(ResManager.loadKDString("禁用成功。",
                        "FahDvfRefExprList_3", "fi-ai-formplugin"));
            }
            // 禁用成功后，刷新列表界面
            ((BillList) plugin.getControl("billlistap")).refresh();
            return;
        }
        // 部分参考字段表达式对应的DVF配置被引用了，需要确认
        StringBuilder existRefTips = new StringBuilder();
        // Sorts the enabled records by whether their config id is among the referenced ones.
        Set<Long> refIds = new HashSet<>(existCfgIds.size());
        Set<Long> notRefIds = new HashSet<>(enableIds.size());
        for (DynamicObject obj : objs) {
            if (!enableIds.contains(obj.getLong("id"))) {
                continue;
            }
            long cfgId = obj.getLong("exprdvfcfgid.id");
            if (existCfgIds.contains(cfgId)) {
                // DVF配置已被引用
                existRefTips.append("“").append(obj.getString("number")).append("”");
                refIds.add(obj.getLong("id"));
                continue;
            }
            // DVF配置未被引用
            notRefIds.add(obj.getLong("id"));
        }
        // Records whose config is not referenced are disabled right away, without waiting for the
        // confirmation below.
        if (!notRefIds.isEmpty()) {
            // 禁用未被引用的参考字段表达式
            FahReferenceFieldDao.updateEnable(notRefIds, "0");
            saveOpLog(notRefIds);
            // 刷新列表
            ((BillList) plugin.getControl("billlistap")).refresh();
        }
        // The referenced ids are parked in the page cache until the confirm box returns, because
        // the callback runs in a later request.
        putDisableRefId(pageCache, refIds);
        // The callback id is the same string used as the cache key. disableConfirmRefCallBack
        // reads the parked ids back from that key.
        view.showConfirm(String.format(ResManager.loadKDString("参考字段“%1$s”已被引用，确定禁用？",
                "FahDvfRefExprList_2", "fi-ai-formplugin"), existRefTips),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Default,
                new ConfirmCallBackListener("disable_ref_confirm_call_back_id", plugin));
    }

    /**
     * 禁用确认回调
     */
    public static void disableConfirmRefCallBack(AbstractTreeListPlugin plugin, MessageBoxClosedEvent event) {
        IPageCache pageCache = plugin.getPageCache();
        // Only a Yes answer disables. Any other answer just clears the parked ids below.
        if (event.getResult() == MessageBoxResult.Yes) {
            Set ids = getDisableRefId(pageCache);
            // With no parked ids, it returns before clearing; there is nothing stored to remove.
            if (ids.isEmpty()) {
                return;
            }
            // Writes "0" to the enable field for every parked id, then logs each one.
            FahReferenceFieldDao.updateEnable(ids, "0");
            saveOpLog(ids);

            IFormView view = plugin.getView();
            view.showSuccessNotification(String.format(ResManager.loadKDString("禁用成功。",
                    "FahDvfRefExprList_3", "fi-ai-formplugin")));
            // 刷新列表
            ((BillList) plugin.getControl("billlistap")).refresh();
        }
        // Runs for Yes and for every other answer, so the parked ids are used at most once.
        removeDisableRefId(pageCache);
    }

    /* *****************************************************************************************
     *
     * 按节点ID就具体筛选规则
     *
     * *****************************************************************************************
     */

    public static String determineNodeLevel(IPageCache pageCache, String parentNodeId, String nodeId) {
        // The checks run in a fixed order: root id, then own bill list, then parent bill list,
        // then numeric id, and finally entry by elimination.
        if ("tree_root".equals(nodeId)) {
            return "root";
        }

        // A cached bill list under the node's own id marks a cloud or app node.
        List<String> billDataInfo = getLeftTreeBillList(pageCache, nodeId);
        if (!CollectionUtils.isEmpty(billDataInfo)) {
            return "cloud_or_app";
        }

        // A cached bill list under the parent's id marks a direct child of a cloud or app node,
        // which is treated as a bill node.
        billDataInfo = getLeftTreeBillList(pageCache, parentNodeId);
        if (!CollectionUtils.isEmpty(billDataInfo)) {
            return "bill";
        }

        // 判断是否为参考字段节点：参考字段节点的ID是纯数字
        if (StringUtils.isNumeric(nodeId)) {
            return "refexpr";
        }

        return "entry";
    }

    /**
     * Adds a list filter for the node selected in the tree, using the id and level cached when it
     * was clicked. Nothing is added if either value is missing, or for the root level.
     */
    public static void setQFilterByLevel(IPageCache pageCache, SetFilterEvent e) {
        String nodeId = FahDvfRefExprUtil.getSelectedNodeId(pageCache);
        String nodeLevel = FahDvfRefExprUtil.getSelectedNodeLevel(pageCache);

        if (StringUtils.isEmpty(nodeId) || StringUtils.isEmpty(nodeLevel)) {
            return;
        }

        switch (nodeLevel) {
            case "cloud_or_app": {
                // The filter covers every bill type cached under this node. Without a cached list,
                // it falls back to matching the node id itself as a bill type.
                List<String> billDataInfo = FahDvfRefExprUtil.getLeftTreeBillList(pageCache, nodeId);
                QFilter qFilter;
                if (!CollectionUtils.isEmpty(billDataInfo)) {
                    // 业务云或业务应用节点：根据单据类型列表筛选
                    qFilter = new QFilter("srcbilltype", "in", billDataInfo);
                } else {
                    qFilter = new QFilter("srcbilltype", "=", nodeId);
                }
                e.getCustomQFilters().add(qFilter);
                break;
            }
            case "bill": {
                // 单据节点：根据单据类型筛选（单据标识）
                QFilter qFilter = new QFilter("srcbilltype", "=", nodeId);
                e.getCustomQFilters().add(qFilter);
                break;
            }
            case "entry": {
                // 分录节点：需要从分录节点ID中解析出单据类型和分录标识
                // 分录节点ID格式：单据类型.分录标识
                // 通过查找父节点来获取单据类型，再从当前节点ID解析分录标识
                TreeNode rootNode = getRootNode(pageCache);
                if (rootNode != null) {
                    TreeNode entryNode = rootNode.getTreeNode(nodeId);
                    if (entryNode != null) {
                        // 父节点是单据
                        String parentBillTypeId = entryNode.getParentid();
                        // 从分录节点ID中解析分录标识
                        String entryKey = parseEntryKeyFromNodeId(nodeId);
                        // Filters by the parent bill type together with the entry key. For
                        // "billA.entryX" under parent "billA", that is srcbilltype = billA and
                        // srcbillentry = entryX.
                        QFilter qFilter = new QFilter("srcbilltype", "=", parentBillTypeId)
                                .and(new QFilter("srcbillentry", "=", entryKey));
                        e.getCustomQFilters().add(qFilter);
                    }
                }
                break;
            }
            case "refexpr":
                // 参考字段叶子节点：根据树形节点ID筛选具体的参考字段表达式
                try {
                    // A node reaches this branch only when determineNodeLevel found its id
                    // numeric; a NumberFormatException here is logged and no filter is added.
                    long fid = ObjectConverterFactory.getLong(nodeId);
                    QFilter qFilter = new QFilter("id", "=", fid);
                    e.getCustomQFilters().add(qFilter);
                } catch (NumberFormatException ex) {
                    log.error("参考字段叶子节点ID解析失败: " + nodeId, ex);
                }
                break;
            case "root":
            default:
                break;
        }
    }

    /* *****************************************************************************************
     *
     * 按照条件搜索树形
     *
     * *****************************************************************************************
     */

    /**
     * 树形中搜索节点
     */
    public static void searchInTree(IPageCache pageCache, TreeView treeView, String searchText) {
        // Search needs the cached root, so it does nothing before initTree has run.
        TreeNode root = getRootNode(pageCache);
        if (root == null) {
            return;
        }
        // Each call with the same text steps through the matches. With matches A, B and C, the
        // first call focuses A and caches [B, C], then B, then C. Caching the empty rest removes
        // the key, so a fourth call searches afresh and starts again at A.
        List<TreeNode> list = gettSearchNodes(pageCache, searchText);
        if (!list.isEmpty()) {
            TreeNode target = list.get(0);
            treeView.focusNodeWithoutChildren(target);
            treeView.treeNodeClick(target.getParentid(), target.getId());
            // 删除刚才查询到的节点
            list.remove(0);
            // 将剩余的节点重新存入缓存
            putSearchNodes(pageCache, searchText, list);
            return;
        }

        // BuildTree.searchTree returns a tree of the matches. Only its leaves are used as jump
        // targets.
        TreeNode searchResult = BuildTree.searchTree(searchText, root);
        // Entry nodes have empty child lists, so they also count as leaves here.
        List<TreeNode> matchList = flattenTreeNodes(searchResult, new ArrayList<>());
        if (!matchList.isEmpty()) {
            TreeNode first = matchList.get(0);
            treeView.focusNodeWithoutChildren(first);
            treeView.treeNodeClick(first.getParentid(), first.getId());
            // 删除刚才查询到的节点
            matchList.remove(0);
            // 将剩余的节点存入缓存
            putSearchNodes(pageCache, searchText, matchList);
        }
    }

    /**
     * 移除中间节点，仅保留最末端叶子节点
     */
    static List<TreeNode> flattenTreeNodes(TreeNode node, List<TreeNode> result) {
        // The node passed in is never added itself. A search result with no children therefore
        // yields an empty list.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return result;
        }
        for (TreeNode child : node.getChildren()) {
            if (child.getChildren() == null || child.getChildren().isEmpty()) {
                result.add(child);
            } else {
                // Recursion appends into the same result list, so leaves come out in depth-first
                // order, which is the order search visits them.
                flattenTreeNodes(child, result);
            }
        }
        return result;
    }

    /* *****************************************************************************************
     *
     * Log
     *
     * *****************************************************************************************
     */

    public static void saveOpLog(Collection<Long> ids) {
        //保存日志
        if (CollectionUtils.isEmpty(ids)) {
            // An empty or null collection skips the reload.
            return;
        }
        //记录日志
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                "fah_dvf_ref_expr", "id,number",
                new QFilter("id", "in", ids).toArray());
        // The records are reloaded so each log entry can carry the record's number along with its
        // id.
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            // Every loaded record gets one entry with the localized "disable" action and a message
            // that includes its number.
            OperationLogUtils.addLog("fah_dvf_ref_expr", obj.getString("id"),
                    obj.getString("number"),
                    ResManager.loadKDString("禁用", "FahDvfRefExprUtil_5", "fi-ai-formplugin"),
                    String.format(ResManager.loadKDString("禁用参考字段（编码：%1$s）。",
                            "FahDvfRefExprUtil_6", "fi-ai-formplugin"), obj.getString("number")));
        }
    }
}
