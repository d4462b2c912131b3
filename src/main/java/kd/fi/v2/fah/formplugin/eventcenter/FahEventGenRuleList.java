/*
 * Drives a tree-list page of event generation rules. The left tree shows clouds, then apps, then
 * registered bills, with an accounting event library node placed first under the finance cloud,
 * and the selected node filters the right-hand list by source bill ("group"). Three page-cache
 * entries carry state between requests: "number" holds the selected node id, "baseInfo" maps node
 * ids to bill numbers, and "Root" holds the tree as JSON. initTree writes all three, and
 * setFilter, refreshList, beforeDoOperation and search read them, so the tree must be built before
 * any of these run. Toolbar handlers delete, enable, disable and copy rules with per-rule checks
 * and a summary dialog, export and import rules through the migrate helper, and cycle left-tree
 * search matches.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.BuildTree;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.QFBuilder;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.mservice.migrate.helper.FahEvtRuleMigrateHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.FahMigrateUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件生成规则列表界面插件
 */
public class FahEventGenRuleList   extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener, UploadListener {
    /**
     * Key of the rule list control, read by afterBindData to fill the entry-name column and by
     * getSelectedRowPKs.
     */
    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * Assigned in initialize and used later by initTree and refreshList, so those must not run
     * before initialize.
     */
    private TreeView treev;
    /**
     * Id of the tree root. Cloud nodes use it as their parent id, and setFilter reads a selected
     * root as "all registered bills".
     */
    private static final String BILL_ROOT_ID = "1";
    /**
     * 本地缓存单据选中节点编号的Key
     */
    private static final String KEY_BILLNO = "number";
    /**
     * 导出按钮标识
     */
    private static final String EXPORT = "export";
    /**
     * 查看迁移日志按钮标识
     */
    private static final String VIEW_MIGRATE_LOG = "viewmigratelog";

    /**
     * 日志记录器
     */
    private static final Log logger = LogFactory.getLog(FahEventGenRuleList.class);

    /**
     * Gets the tree control, overwrites the platform's quick-search cache entries, then hooks the
     * filter container before it is initialized.
     */
    @Override
    public void initialize() {
        super.initialize();
        treev = this.getView().getControl("treeview");

        // 去掉原平台标准树查询快速匹配提示
        deprecatedStandardTips();

        setCommonFilter();
    }
    
    /**
     * Adds an init listener that fills the source-bill combo, and registers this plugin as the F7
     * listener so that beforeF7Select can narrow the "group" picker.
     */
    private void setCommonFilter() {
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this::filterContainerInit);
        filterContainer.addBeforeF7SelectListener(this);
    }
    
    /**
     * Only the first common filter column whose field name starts with "group" gets its combo
     * items replaced. The break stops the scan there, so any later "group" columns keep their
     * items.
     */
    private void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (commonFilterColumn.getFieldName().startsWith("group")) {
                ((CommonFilterColumn) commonFilterColumn).setComboItems(getSourceBillComboList());
                break;
            }
        }
    }

    /**
     * 注册工具栏上传事件
     *
     * @param e
     *            事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Adding this plugin as the toolbar's upload listener is what routes imported file URLs to
        // upload().
        super.registerListener(e);
        Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addUploadListener(this);
    }

    /**
     * 获取已部署应用下启用凭证的单据
     *
     * @return
     */
    private List<ComboItem> getSourceBillComboList() {
        // A LinkedList keeps the rows in the "number" sort order of the query below.
        List<ComboItem> result = new LinkedList<>();
        // These three conditions are ANDed. beforeF7Select adds the same three, so the combo and
        // the F7 picker offer the same bills, and a change to one should be made in both.
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        // try-with-resources closes the DataSet even if building an item throws.
        try (DataSet ds =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_entityobject", "id,name,number",
                        new QFilter[] {voucherQfilter, modeltypeQfilter, appFilter}, "number")) {
            for (Row dyn : ds) {
                // Each item shows the entity name but carries the entity id as its value.
                ComboItem item = new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id"));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Rebuilds the tree, locks the new, edit and delete buttons, checks the license with on-screen
     * tips, and sets whether the migrate bar is visible.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
        // 左树为单据，需要先选中左树，再新增/编辑/删除事件规则数据
        this.getView().setEnable(Boolean.FALSE, "btnnew", "btnedit", "btndel");
        LicenseUtil.checkFahLicenseWithTips(this.getView());
        showImportAndExport();
    }

    /**
     * Fills the "srcentryname" column for every row of the current page. The source bill and entry
     * of all rows come from one query, then each pair is resolved to the entry's display name.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        // index counts rows in the order of getCurrentListAllRowCollection, which is also the
        // order setCellFieldValue expects.
        int index = 0;
        // Primary keys are collected into a set so that one "in" query serves the whole page
        // instead of one query per row.
        Set<Object> pks = billList.getCurrentListAllRowCollection().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        DynamicObjectCollection collection =
                QueryServiceHelper.query("fah_evt_gen_rule", "id,group.number,sourceentry",
                        new QFilter[] {new QFilter("id", "in", pks)});
        // Maps a rule id to a pair whose key is the source bill number and whose value is the
        // source entry key.
        Map<Long, PairTuple<String, String>> map = new HashMap<>(collection.size());
        for (DynamicObject obj : collection) {
            map.put(obj.getLong("id"), new PairTuple<>(obj.getString("group.number"), obj.getString("sourceentry")));
        }
        for (ListSelectedRow row : billList.getCurrentListAllRowCollection()) {
            // The cast assumes the list's primary keys are Long, matching the getLong keys stored
            // in the map.
            PairTuple<String, String> pair = map.get((Long)row.getPrimaryKeyValue());
            billList.setCellFieldValue("srcentryname", index,
                    getSourceBillEntryName(pair.getKey(), pair.getValue()));
            index++;
        }
    }

    /**
     * Loads the bill's main entity metadata. If loading throws, it logs the error and returns an
     * empty string. If the entry key is absent it returns diagnostic text, for example bill "B"
     * with entry "e" gives "Bbill metadata not contains entry:e". Otherwise it returns the entry's
     * localized display name.
     */
    private String getSourceBillEntryName(String sourcebill, String sourceentry) {
        MainEntityType mainEntityType;
        try {
            mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourcebill);
        } catch (Exception e) {
            logger.error(e);
            return "";
        }
        if (null == mainEntityType.getAllEntities().get(sourceentry)) {
            return sourcebill + "bill metadata not contains entry:" + sourceentry;
        }
        return mainEntityType.getAllEntities().get(sourceentry).getDisplayName().getLocaleValue();
    }

    /**
     * 初始化树
     */
    private void initTree() {
        // The selection is read before the nodes are deleted so that the same node can be focused
        // again after the rebuild.
        String selectedBillNo = getSelectedBillNo();
        treev.deleteAllNodes();
        // This map starts empty and is filled by the DAO calls inside initBillTree, one list of
        // bill numbers per node id.
        Map<String, List<String>> basedataInfo =new HashMap<>();
        TreeNode root = initBillTree(basedataInfo);
        // 将根节点放入到树节点中
        treev.addNode(root);
        // 默认选中第一个节点
        TreeNode focusNode = null;
        // 定位到上次选中的节点上
        if (StringUtils.isNotEmpty(selectedBillNo)) {
            TreeNode selectedTreeNode = root.getTreeNode(selectedBillNo);
            if (null != selectedTreeNode) {
                focusNode = selectedTreeNode;
            }
        }

        // If the earlier node no longer exists, or nothing was selected, focus falls to the root's
        // first child, or to the root when it has no children.
        if (null == focusNode) {
            List<TreeNode> children = root.getChildren();
            if (null != children && !children.isEmpty()) {
                focusNode = children.get(0);
            } else {
                focusNode = root;
            }
        }
        treev.focusNode(focusNode);
        // 本地缓存节点与单据的对应信息，过滤列表时从这个缓存里面匹配
        getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
        // The simulated click runs treeNodeClick, which caches "number", and then the list filter.
        // "baseInfo" is cached before this line because setFilter reads it during the click.
        treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        this.getView().updateView(KEY_BILLLISTAP);
        // Caches the full, unpruned tree for refreshList, beforeDoOperation and search. Each
        // reader deserializes its own copy.
        getPageCache().put("Root", SerializationUtils.toJsonString(root));
    }

    /**
     * 初始化单据树
     */
    private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
        // The root has an empty parent id and starts expanded. Its children are added by the two
        // calls below.
        TreeNode root = createTreeNode("", BILL_ROOT_ID, ResManager
                .loadKDString("已注册接入的单据列表", "FahEventGenRuleList_0",
                        "fi-ai-formplugin", new Object[0]), true);
        // 创建已注册单据节点，并收集节点对应的单据
        createBillNodes(basedataInfo, root);
        // 增加会计事件库节点
        createEventNodes(basedataInfo, root);
        // createEventNodes runs after createBillNodes because it looks for a finance cloud node
        // that createBillNodes may already have created.
        return root;
    }

    /**
     * 创建指定名称的树节点。
     *
     * @param parentId  父节点id
     * @param id        节点id
     * @param name      节点名称
     * @param isOpened  节点是否打开
     */
    private static TreeNode createTreeNode(String parentId, String id, String name,
            boolean isOpened  ){
        // Builds a bare node. Callers set the leaf flag themselves where needed.
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        node.setIsOpened(isOpened);
        return node;
    }

    /**
     * The DAO fills three maps: cloud id to (app id to app name), app id to (entity id to entity
     * name), and the node-to-bills lookup. Walking every cloud, this method attaches only clouds
     * that have registered apps, and under them only apps that have entities.
     */
    private void createBillNodes(Map<String, List<String>> baseDataInfo,TreeNode root){
        // 查询所有云下面 所有已经注册的单据。
        Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
        Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();
        // 获得所有已经注册的单据
        FahRegBillDao.getNormalBillTreeNode(cloudAndAppMap,bizAppAndEntityMap,baseDataInfo);
        // With no registered bills nothing is added here, but createEventNodes can still add the
        // event library node.
        if (cloudAndAppMap.isEmpty()) {
            return;
        }
        // 获取全部的云
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        // Cloud nodes follow the order returned by getAllBizClouds.
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("id");
            Map<String, String> appMap = cloudAndAppMap.get(cloudId);
            // 将已经注册单据的应用加入到云的下面。
            if (null != appMap) {
                String cloudName = cloud.getString("name");
                TreeNode cloudNode =  createTreeNode(BILL_ROOT_ID, cloudId, cloudName,false);
                root.addChild(cloudNode);
                for (Map.Entry<String,String> appEntry : appMap.entrySet()) {
                    String appId = appEntry.getKey();
                    String appName = appEntry.getValue();
                    TreeNode appNode = createTreeNode(cloudId, appId, appName,false);
                    // 将已经注册单据的单据放入应用下面。
                    Map<String,String> entityMap = bizAppAndEntityMap.get(appId);
                    // An app with no entity map is never attached, so its cloud node can end up
                    // without that app.
                    if (null != entityMap) {
                        cloudNode.addChild(appNode);
                        for (Map.Entry<String,String> entry : entityMap.entrySet()) {
                            TreeNode childNode = createTreeNode(appId, entry.getKey(), entry.getValue(), false);
                            // Bill nodes are marked as leaves. The "new" check in
                            // beforeDoOperation relies on this flag.
                            childNode.setLeaf(true);
                            appNode.addChild(childNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * 在财务云下增加会计事件库节点
     */
    private void createEventNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot){
        // A LinkedHashMap keeps the group nodes in the order the DAO inserted them.
        Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
        FahRegBillDao.getEvtBillTreeNode(eventGroupMap,baseDataInfo);

        if (!eventGroupMap.isEmpty()) {
            // The library node uses FormBuilderConstant.BIZ_APP_ID as its id and
            // FormBuilderConstant.CLOUD_FI_ID as its parent id, which matches the node it is
            // attached to below.
            TreeNode eventAppNode = createTreeNode(FormBuilderConstant.CLOUD_FI_ID, FormBuilderConstant.BIZ_APP_ID,
                    ResManager.loadKDString("会计事件库", "FahEventGenRuleList_1",
                            "fi-ai-formplugin", new Object[0]),false);
            eventAppNode.addChildren(new ArrayList(eventGroupMap.values()));
            // Finds the finance cloud node anywhere under the root. Inserting at index 0 makes the
            // event library the cloud's first app.
            TreeNode fiNode = firstRoot.getTreeNode(FormBuilderConstant.CLOUD_FI_ID);
            if (null != fiNode) {
                fiNode.addChild(0, eventAppNode);
            } else {
                // When no registered bill created the finance cloud, it is created here and
                // appended after the other clouds.
                TreeNode cloudNode =  createTreeNode(BILL_ROOT_ID, FormBuilderConstant.CLOUD_FI_ID,
                        ResManager
                                .loadKDString("财务云", "FahEventGenRuleList_13",
                                        "fi-ai-formplugin", new Object[0]),false);
                firstRoot.addChild(cloudNode);
                cloudNode.addChild(0, eventAppNode);
            }
        }
    }

    /**
     * Saves the clicked id under the same "number" key (KEY_BILLNO) that getSelectedBillNo reads.
     * This is what keeps the selection across rebuilds and refreshes.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String nodeId =(String) e.getNodeId();
        getPageCache().put("number", nodeId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 移除常用过滤中的来源单据条件，改为按左树选中节点过滤
        if (e.getQFilters().size() > 0) {
            int index = 0;
            for (QFilter qFilter : e.getQFilters()) {
                if (qFilter.getProperty().startsWith("group")) {
                    e.getQFilters().remove(index);
                    break;
                }
                index++;
            }
        }
        // 从缓存里面拿出节点与单据的对应信息
        Map<String, List<String>> basedataInfo = getLeftTreeBaseDataInfo();
        String nodeId = getSelectedBillNo();
        // 选中根节点时，按所有已注册单据过滤
        if ((BILL_ROOT_ID).equals(nodeId) ) {
            // Example: if baseInfo is {A:[b1,b2], B:[b3]}, the root filter becomes group in
            // [b1,b2,b3].
            List<String> billNumList = basedataInfo.values().stream()
                    .flatMap(
                            Collection::stream).collect(Collectors.toList());
            QFilter qFilter = new QFilter("group", "in", billNumList);
            e.getQFilters().add(qFilter);
        } else {
            // A node with no entry in baseInfo, such as a bill leaf, is compared directly as group
            // = nodeId. A node with bills gets an "in" filter over those bills.
            List<String> billNumList = basedataInfo.get(nodeId);
            QFilter qFilter;
            // 节点对应多个单据时按单据列表过滤，否则按节点编号过滤
            if (billNumList != null && !billNumList.isEmpty()) {
                qFilter = new QFilter("group", "in", billNumList);
            } else {
                qFilter = new QFilter("group", "=", nodeId);
            }
            e.getQFilters().add(qFilter);
        }
    }

    /**
     * 从缓存中获取选中节点编号
     * @return  返回选中节点编号
     */
    private String getSelectedBillNo() {
        // Holds whatever the last tree click stored. It is null until a node has been clicked.
        return getPageCache().get(KEY_BILLNO);
    }

    /**
     * 从缓存中获取树的根节点
     * @return  树的根节点
     */
    private TreeNode getRootNode() {
        // Returns a fresh deserialized tree on each call, so changes to the result never reach the
        // cache.
        return SerializationUtils.fromJsonString(getPageCache().get("Root"), TreeNode.class);
    }

    /**
     * 从缓存中获取树的根节点信息
     * @return  树的根节点信息
     */
    private Map<String, List<String>> getLeftTreeBaseDataInfo() {
        // Deserialized as a raw Map, so its values come back as lists of strings.
        return SerializationUtils.fromJsonString(getPageCache().get("baseInfo"), Map.class);
    }

    /**
     * 操作执行前事件
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String keyName = ((FormOperate) args.getSource()).getOperateKey();
        if ("new".equals(keyName)) {
            String selectedBillNo = getSelectedBillNo();
            TreeNode rootNode = getRootNode();
            // 新增事件规则时，需要选中明细节点
            if (!rootNode.getTreeNode(selectedBillNo).isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择明细节点的“单据类型”新增“事件规则”。", "FahEventGenRuleList_2",
                        "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }  else if ("delete".equals(keyName)) {
            // The checks below run in sequence, and each one removes its blocked ids from this
            // list, so later checks and the final delete see only what remains.
            List<Object> ids = getSelectedRowPKs().stream()
                    .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (ids.size() == 0) {
                args.setCancel(true);
                return;
            }
            boolean flag = true;
            Map<String, String> errorMap = new HashMap<>();
            // 系统预置的规则不能删除
            List<Object> systemPKs = FahEventRuleCfgDAO.getSystemPKs(ids,"1") ;
            if (!systemPKs.isEmpty()) {
                List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(systemPKs) ;
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除系统预置的事件规则。", "FahEventGenRuleList_29",
                            "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(systemPKs);
                flag = false;
            }
            // The second check blocks rules in enabled state.
            List<Object> pKs = FahEventRuleCfgDAO.getUpdateablePKs(ids,"1") ;
            if (!pKs.isEmpty()) {
                List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(pKs) ;
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除启用状态的事件规则。", "FahEventGenRuleList_9",
                            "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(pKs);
                flag = false;
            }
            // The third check blocks rules that accounting rules refer to.
            List<Object> pKs2 = FahEventRuleCfgDAO.getReferredPKs(ids) ;
            if (!pKs2.isEmpty()) {
                List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(pKs2) ;
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("此事件规则已被核算规则引用，无法删除。", "FahEventGenRuleList_12",
                            "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(pKs2);
                flag = false;
            }

            // The last check looks up generated events that still refer to any of the remaining
            // rules.
            QFBuilder qb = new QFBuilder();
            qb.add("rule", "in", ids);
            DynamicObjectCollection collection = QueryServiceHelper.query("fah_event", "rule.id, rule.number", qb.toArray());
            if (!collection.isEmpty()) {
                for (DynamicObject obj : collection) {
                    errorMap.put(obj.getString("rule.number"), ResManager.loadKDString("此事件规则已被引用生成事件，无法删除。", "FahEventGenRuleList_10",
                            "fi-ai-formplugin", new Object[0]));
                    // remove(Object) removes by value, not by index, so the id taken from the
                    // query result must equal the element stored in the list.
                    ids.remove(obj.get("rule.id"));
                }
                flag = false;
            }

            // When nothing was blocked, the flag stays true and the standard delete goes ahead.
            // Otherwise the passing ids are deleted here and the standard delete is cancelled.
            // Example: five rules selected, one preset and one enabled, gives three deleted and a
            // summary of "total 5, success 3, fail 2".
            if (!flag) {
                if (!ids.isEmpty()) {
                    FahEventRuleCfgDAO.deleteRuleByIds(ids);
                }
                // Error messages are keyed by rule number, so a rule blocked twice shows only the
                // message from its last check.
                showErrorMessage(ids.size(), errorMap, ResManager.loadKDString(
                        "删除", "FahEventGenRuleList_11",
                        "fi-ai-formplugin", new Object[0]));
                refreshList(getSelectedBillNo());
                args.setCancel(true);
            }
        } else if (EXPORT.equals(keyName)) {
            // 只允许单选
            if (getSelectedRows().size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单选迁出。",
                        "FahEventGenRuleList_19", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作执行后事件，
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Export runs here, after beforeDoOperation has already confirmed that exactly one row is
        // selected.
        super.afterDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // 导出
        if (EXPORT.equals(keyName)) {
            export();
        }
    }

    /**
     * The helper writes the selected rules to a temporary file and returns its URL. A completed
     * task log entry lists the selected numbers joined by ", ", and then the file is downloaded.
     */
    private void export() {
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        List<Long> evtGenRuleIds;
        if (null == primaryKeyValues || primaryKeyValues.length == 0) {
            evtGenRuleIds = Collections.emptyList();
        } else {
            evtGenRuleIds = Arrays.stream(primaryKeyValues).map(pk -> (Long) pk).collect(Collectors.toList());
        }
        try {
            String tempFileUrl = new FahEvtRuleMigrateHelper().exportData(evtGenRuleIds);
            String msg = String.format(FahMigrateUtils.getExportSuccessMsg("fah_evt_gen_rule"),
                    StringUtils.join(getSelectedRows().stream().map(
                                    ListSelectedRow::getNumber).toArray(),
                            ", "));
            BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.EVENT_RULE_Migration_Export, TaskStatusEnum.COMPLETED,Collections.singletonList(
                    new Object[]{LogLevelEnum.Info, TaskStatusEnum.COMPLETED, msg}));
            getView().download(tempFileUrl);
        } catch (Exception e) {
            // A KDBizException message is shown as it is. Any other exception is wrapped in the
            // export failure prefix, and the same text is saved as a failed task log entry and
            // shown.
            String errorMsg = e instanceof KDBizException ? e.getMessage() :
                    String.format(FahMigrateUtils.getExportExceptionMsgPrefix("fah_evt_gen_rule"), e.getMessage());
            BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.EVENT_RULE_Migration_Export, TaskStatusEnum.FAILURE, Collections.singletonList(
                    new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, errorMsg}));
            getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * Imports only the first uploaded URL. A completed or warning result refreshes the list, while
     * a failure or any other status only shows the message. Any exception is logged and rethrown
     * as a KDBizException.
     */
    @Override
    public void upload(UploadEvent evt) {
        try {
            Object[] urls = evt.getUrls();
            if (urls.length > 0) {
                String importUrl = (String) urls[0];
                PairTuple<TaskStatusEnum, String> importResult = new FahEvtRuleMigrateHelper().importData(
                        importUrl);
                switch (importResult.getKey()) {
                    case COMPLETED:
                        getView().showSuccessNotification(importResult.getValue());
                        getView().invokeOperation("refresh");
                        break;
                    case WAIN:
                        getView().showTipNotification(importResult.getValue());
                        getView().invokeOperation("refresh");
                        break;
                    case FAILURE:
                    default:
                        getView().showErrorNotification(importResult.getValue());
                }
            }
        } catch (Exception e) {
            String errorMsg = e instanceof KDBizException ? e.getMessage() :
                            String.format(ResManager.loadKDString("事件规则迁入失败：“%1$s”。", "FahEventGenRuleList_27",
                                    "fi-ai-formplugin", new Object[0]), e.getMessage());
            logger.error(errorMsg, e);
            throw new KDBizException(errorMsg);
        }
    }


    /**
     * Handles the toolbar items: disable and enable with permission checks, tree refresh, the
     * migration log view, and copy with or without the linked accounting rules.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Map<String, String> errorMap = new HashMap<>();
        switch (evt.getItemKey()) {
            case "tbldisable":
                if (!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(),
                        "fah_evt_gen_rule")) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("没有“事件规则”的“禁用”权限，请联系管理员。", "FahEventGenRuleList_16",
                                    "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // ids is reused by the "tblenable" case, since switch cases share one scope.
                List<Object> ids = getSelectedRowPKs().stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                if (ids.size() == 0) {
                    return;
                }
                // Maps each primary key to its number for the operation log. The Long keys must
                // match the pK objects returned by the DAO.
                Map<Long, String> pkNumberMap = new HashMap<>(ids.size());
                getSelectedRowPKs().forEach(
                        o -> pkNumberMap.put((Long) o.getPrimaryKeyValue(), o.getNumber()));
                // Asks the DAO for the selected rules matching status "1" and switches them to
                // "0". Whatever remains in ids is reported as already disabled.
                List<Object> pKs = FahEventRuleCfgDAO.getUpdateablePKs(ids, "1");
                ids.removeAll(pKs);
                if (!pKs.isEmpty()) {
                    FahEventRuleCfgDAO.switchEnable(pKs, "0");
                    for (Object pK : pKs) {
                        String opName = ResManager.loadKDString("禁用", "FahEventGenRuleList_4",
                                "fi-ai-formplugin", new Object[0]);
                        String opDesc = String
                                .format(ResManager.loadKDString("编码%s禁用成功。", "FahEventRulePlugin_18",
                                        "fi-ai-formplugin", new Object[0]), pkNumberMap.get(pK));
                        OperationLogUtils.addLog("fah_evt_gen_rule", opName,
                                opDesc);
                    }
                }
                if (!ids.isEmpty()) {
                    List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(ids);
                    for (String number : numbers) {
                        errorMap.put(number,
                                ResManager.loadKDString("规则已禁用，无需禁用。",
                                        "FahEventGenRuleList_3", "fi-ai-formplugin",
                                        new Object[0]));
                    }
                }
                // The success count is the number of rules switched. The remaining rules become
                // the failures in the summary.
                showErrorMessage(pKs.size(), errorMap, ResManager
                        .loadKDString("禁用", "FahEventGenRuleList_4", "fi-ai-formplugin",
                                new Object[0]));
                refreshList(getSelectedBillNo());
                break;
            case "tblenable":
                if (!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(),
                        "fah_evt_gen_rule")) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("当前用户没有“启用”权限。", "FahEventGenRuleList_17",
                                    "fi-ai-formplugin", new Object[0]));
                    return;
                }
                ids = getSelectedRowPKs().stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                if (ids.size() == 0) {
                    return;
                }
                Map<Long, String> pkNumberMap2 = new HashMap<>(ids.size());
                getSelectedRowPKs().forEach(
                        o -> pkNumberMap2.put((Long) o.getPrimaryKeyValue(), o.getNumber()));
                // The mirror of disable: rules matching status "0" are switched to "1", and the
                // rest are reported as already enabled.
                pKs = FahEventRuleCfgDAO.getUpdateablePKs(ids, "0");
                ids.removeAll(pKs);
                if (!pKs.isEmpty()) {
                    FahEventRuleCfgDAO.switchEnable(pKs, "1");
                    for (Object pK : pKs) {
                        String opName = ResManager.loadKDString("启用", "FahEventGenRuleList_6",
                                "fi-ai-formplugin", new Object[0]);
                        String opDesc = String
                                .format(ResManager.loadKDString("编码“%1$s”启用成功。", "FahEventRulePlugin_19",
                                        "fi-ai-formplugin", new Object[0]), pkNumberMap2.get(pK));
                        OperationLogUtils.addLog("fah_evt_gen_rule",
                                opName, opDesc);
                    }
                }
                if (!ids.isEmpty()) {
                    List<String> numbers = FahEventRuleCfgDAO.getModelNumberById(ids);
                    for (String number : numbers) {
                        errorMap.put(number,
                                ResManager.loadKDString("规则已启用，无需启用。",
                                        "FahEventGenRuleList_5", "fi-ai-formplugin",
                                        new Object[0]));
                    }
                }
                showErrorMessage(pKs.size(), errorMap, ResManager
                        .loadKDString("启用", "FahEventGenRuleList_6", "fi-ai-formplugin",
                                new Object[0]));
                refreshList(getSelectedBillNo());
                break;
            case "tblrefresh":
                // Rebuilds the tree and, through the cached "number", focuses the same node again.
                initTree();
                break;
            case "viewmigratelog":
                // 查看迁移日志
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId("fah_bgtask_log");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The log list receives both the export and import task types as its "tasktype"
                // custom parameter.
                param.setCustomParam("tasktype", Arrays.asList(BackgroundTaskTypeEnum.EVENT_RULE_Migration_Export.getStringValue(),
                        BackgroundTaskTypeEnum.EVENT_RULE_Migration_Import.getStringValue()));
                getView().showForm(param);
                break;
            case "tblcopy":
            case "tblcopy2":
                // Copying requires exactly one selected row. Zero rows and several rows each show
                // a different tip.
                ListSelectedRowCollection selectedRowPKs = getSelectedRowPKs();
                if (selectedRowPKs.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "FahEventGenRuleList_15", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                if (selectedRowPKs.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请选择一行数据。",
                            "FahEventGenRuleList_14", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                Object rulePk = selectedRowPKs.get(0).getPrimaryKeyValue();
                // "tblcopy2" also copies the rule's accounting rules, so it stops with an error
                // naming the rule, or "-" if the rule cannot be loaded, when no accounting rule
                // exists.
                boolean copyWithAcctRule = "tblcopy2".equalsIgnoreCase(evt.getItemKey());
                if (copyWithAcctRule) {
                    // 查询事件规则对应的核算规则
                    List<Long> acctRuleIdList = FahAcctRuleUtils.queryAcctRuleIdByEventRuleId((Long)rulePk);
                    if (CollectionUtils.isEmpty(acctRuleIdList)) {
                        DynamicObject evtRule = BusinessDataServiceHelper.loadSingleFromCache(rulePk, "fah_evt_gen_rule");
                        String msg = String.format(ResManager.loadKDString("事件规则(%1$s)没有配置对应的核算规则。",
                                        "FahEventGenRuleList_18", "fi-ai-formplugin", new Object[0]),
                                evtRule == null ? "-" : evtRule.getString("name"));
                        throw new KDBizException(msg);
                    }
                }
                // The copy is made before anything is opened. The list is refreshed so the new
                // rule shows up, and then the copy opens in edit mode in a new tab.
                Long newRulePk = EventRuleUtils.copyRule((Long)rulePk, copyWithAcctRule);
                // 以编辑状态打开复制出的规则
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fah_evt_gen_rule");
                parameter.setPkId(newRulePk);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.EDIT);
                refreshList(getSelectedBillNo());
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新列表
     */
    private void refreshList(String billNo) {
        // Finds the node in the cached tree and simulates a click on it, which re-runs setFilter
        // and reloads the list. billNo must be the id of a node in that tree.
        TreeNode root = getRootNode();
        TreeNode treeNode = root.getTreeNode(billNo);
        // 触发节点点击以刷新列表
        treev.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 显示错误信息
     * @param successSize 成功数量
     * @param errorMap 错误信息
     */
    private void showErrorMessage(int successSize, Map<String, String> errorMap, String opName) {
        // There are three outcomes. With no errors it shows "<op> succeeded". With zero successes
        // and exactly one error it shows that error alone. Otherwise it opens a modal result form
        // with the totals and one "number：message" line per failure, for example three successes
        // and two errors give total 5, success 3, fail 2.
        if (errorMap.isEmpty()) {
            String successMsg = ResManager.loadKDString("%1$s成功。", "FahEventGenRuleList_7",
                    "fi-ai-formplugin", new Object[0]);
            this.getView().showSuccessNotification(String.format(successMsg, opName));
        } else {
            // 若一条数据都没有成功，则返回该条数据的提示
            if (successSize == 0 && errorMap.size() == 1) {
                for (String value : errorMap.values()) {
                    this.getView().showErrorNotification(value);
                }
            } else {
                // 显示错误信息
                String titleMsg = ResManager.loadKDString(
                        "共“%1$d”条数据，“%2$s”成功“%3$d”条，失败“%4$d”条。",
                        "FahEventGenRuleList_8",
                        "fi-ai-formplugin", new Object[0]);
                String title = String.format(titleMsg, successSize + errorMap.size(), opName, successSize,
                        errorMap.size());
                List<String> list = new LinkedList<>();
                for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(entry.getKey()).append("：").append(entry.getValue());
                    list.add(sb.toString());
                }
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(false);
                parameters.setCustomParam("title", title);
                parameters.setCustomParam("errorMsg", list);
                this.getView().showForm(parameters);
            }
        }
    }
    /**
     * 获取选择行的ID
     * @return  ID
     */
    private ListSelectedRowCollection getSelectedRowPKs() {
        // Returns only the rows the user has ticked, unlike the whole-page collection used in
        // afterBindData.
        BillList billList = this.getView().getControl(KEY_BILLLISTAP);
        return billList.getSelectedRows();
    }

    /**
     * 左树搜索
     */
    public void search(SearchEnterEvent arg) {
        // 查询的内容
        Search search = (Search) arg.getSource();
        // 第一次查询之前的根节点，未作剪枝处理
        String firstRootStr = getPageCache().get("Root");

        // Pressing Enter repeatedly on the same text cycles through the matching leaves. The
        // matches not yet shown are kept in the cache under "FahEventRuleListPlugin" plus the
        // search text, and one is taken off the front on each press.
        if (StringUtils.isEquals("searchap", search.getKey())) {
            // 获取树
            TreeView tree = this.getView().getControl("treeview");
            // 获取查询的内容（客户输入的搜索内容）
            String searchText = arg.getText();
            // 获取在page缓存中有没有剩下的数据
            String pageCahe = getPageCache().get("FahEventRuleListPlugin" + searchText);

            if (StringUtils.isNotBlank(pageCahe)) {
                // 如果pageCahe不为空，则获取它并把他转为list
                List<TreeNode> list = SerializationUtils.fromJsonStringToList(pageCahe, TreeNode.class);
                // 判断集合是否为空
                if (!list.isEmpty()) {
                    // 在树中聚焦到第一个节点
                    tree.focusNode(list.get(0));
                    // refreshList looks the node up by id in the cached tree, so a match must be a
                    // node of that tree.
                    refreshList(list.get(0).getId());
                    // 删除第一个元素
                    list.remove(0);
                    // 把剩下的集合转成字符串再存入缓存
                    getPageCache().put("FahEventRuleListPlugin" + searchText,
                            SerializationUtils.toJsonString(list));
                } else {
                    // An empty remaining list means the cycle has ended, so the search is run
                    // again and starts over at the first match.
                    getList(firstRootStr, searchText, tree);
                }
            } else {
                getList(firstRootStr, searchText, tree);
            }
        }
    }

    /**
     * Prunes a copy of the full tree to the nodes matching the text, collects its leaves, focuses
     * the first and stores the rest. When only one match exists nothing is stored, so the next
     * Enter searches again and lands on the same node.
     */
    private void getList(String RootStr, String searchText, TreeView tree) {
        // 重新将树转回对象并给一个新变量
        TreeNode firstRoot = SerializationUtils.fromJsonString(RootStr, TreeNode.class);
        // 剪枝
        TreeNode searchTreefirstRoot = BuildTree.searchTree(searchText, firstRoot);
        // 找到所有的叶子节点并封装到一个集合里
        List<TreeNode> list = getTreeNodes(searchTreefirstRoot, new ArrayList<>());
        // 判断集合是否为空
        if (!list.isEmpty()) {
            // 聚焦第一个节点
            tree.focusNode(list.get(0));
            refreshList(list.get(0).getId());
            // 删除第一个数据
            list.remove(0);
        }
        if (!list.isEmpty()) {
            // 将集合转为json
            getPageCache().put("FahEventRuleListPlugin" + searchText,
                    SerializationUtils.toJsonString(list));
        }
    }

    // 递归获取树的所有叶子结点
    private List<TreeNode> getTreeNodes(TreeNode searchTreeRoot, List<TreeNode> list) {
        // 判断这个节点是否有子节点
        if (!searchTreeRoot.getChildren().isEmpty()) {
            // 遍历树
            for (TreeNode node : searchTreeRoot.getChildren()) {
                // Only nodes whose children list is null count as leaves. A node with an empty but
                // non-null list is recursed into and adds nothing.
                if (node.getChildren() != null) {
                    // 如果这个节点的children不为空就继续递归
                    getTreeNodes(node, list);
                } else {
                    // 将树的叶子节点全部加入list中
                    list.add(node);
                }
            }
        }
        // Returns the same list object that was passed in, now holding the leaves in depth-first
        // order.
        return list;
    }

    /**
     * 弃用标准平台的树查询提示
     */
    private void deprecatedStandardTips() {
        // 取出这个缓存，这个缓存跟踪了使用快速搜索的主键和搜索的内容
        String matchNodesCacheKey = this.getView().getPageId()+"_matchNodes";
        // Both cache keys are prefixed with this page's id. The matchNodes entry is replaced with
        // a list holding one empty node, and the old search text entry is removed.
        String oldSearchTextCacheKey = this.getView().getPageId()+"_oldSearchText";
        // 将matchNodes缓存替换为仅含一个空节点的列表
        String s = SerializationUtils.toJsonString(Collections.singletonList(new TreeNode()));
        getPageCache().put(matchNodesCacheKey,s);
        // 移除oldSearchText缓存
        getPageCache().remove(oldSearchTextCacheKey);
    }

    /**
     * Applies only to fields whose name starts with "group". It adds the same three conditions
     * used for the source-bill combo, so both offer the same bills.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String field = event.getFieldName();
        if (!field.startsWith("group")) {
            return;
        }
        QFilter modeltypeQfilter = new QFilter("modeltype", "=","BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        event.getQfilters().add(modeltypeQfilter);
        event.getQfilters().add(voucherQfilter);
        event.getQfilters().add(appFilter);
    }
    /**
     * Shows or hides the "bar_migrate" toolbar group according to the FahOptimizeControlPanel
     * setting, and is called once when the page data is created.
     */
    void showImportAndExport() {
        boolean isShow = FahOptimizeControlPanel.getShowAcctRuleImportAndExport();
        this.getView().setVisible(isShow, "bar_migrate");
    }
}
