/*
 * Drives a tree-plus-list page for event dispatch scheme records. The left tree lists registered
 * source bills by cloud and application, and the bill list is filtered by the chosen tree node,
 * the user's permitted orgs and the filter panel. initTree builds the tree, caches it as JSON
 * under "Root" and the node-to-bill-number lookup under "baseInfo", then simulates a node click so
 * setFilter can narrow the list from those cached values. The page cache is the shared state:
 * "number" holds the clicked node, "createOrg" the creation org chosen in the filter, and
 * search-result queues are keyed by the search text. Enable, disable and delete split the selected
 * rows into ones to act on and ones to reject, and report both through showErrorMessage.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeOpUtil;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Also listens for F7 lookups in the filter panel, so beforeF7Select can narrow the source bill
 * picker.
 */
public class FahEventDispatchSchemeTreeList extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(FahEventDispatchSchemeTreeList.class);
    private static final String algoKey = FahEventDispatchSchemeTreeList.class.getName();

    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * Tree control captured in initialize; every later tree call goes through it, so initialize
     * must run before initTree or refreshList.
     */
    private TreeView treev;
    /**
     * Id of the synthetic root node; cloud nodes use it as their parent id, and setFilter treats a
     * click on it as selecting every registered bill.
     */
    private String BILL_ROOT_ID = "1";

    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = this.getControl("treeview");
        this.treev = fieldTree;

        // Runs at every initialize, before any search can happen.
        deprecatedStandardTips();

        setCommonFilter();
    }

    private void deprecatedStandardTips(){
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";

        // Stores a JSON list holding one empty TreeNode under the page's matchNodes key and drops
        // whatever is cached under the oldSearchText key.
        String s = SerializationUtils.toJsonString(Collections.singletonList(new TreeNode()));
        this.getPageCache().put(matchNodesCacheKey, s);
        this.getPageCache().remove(oldSearchTextCacheKey);
    }

    private void setCommonFilter() {
        // The init listener fills the source bill combo, and registering this plugin as the F7
        // listener lets beforeF7Select add its filters.
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(event -> {
            filterContainerInit(event);
        });

        filterContainer.addBeforeF7SelectListener(this);
    }

    private void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Only the first column whose field name starts with group gets the combo items; the
            // loop stops there.
            if (commonFilterColumn.getFieldName().startsWith("group")) {
                ((CommonFilterColumn) commonFilterColumn).setComboItems(getSourceBillComboList());
                break;
            }
        }
    }

    /**
     * 获取来源单据列表
     */
    public List<ComboItem> getSourceBillComboList() {
        // LinkedList keeps the rows in the query's number order.
        List<ComboItem> result = new LinkedList<>();
        /** 业务模型 */
        QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
        /** 可产生凭证 */
        QFilter voucherQfilter = new QFilter("voucher", QCP.equals, CheckBoxEnum.TRUE.getValue());
        /** 可应用 = "在用" 表示 可应用 */
        QFilter appFilter = new QFilter("bizappid.deploystatus", QCP.equals, "2");
        // The three filters are ANDed: bill form models that can produce vouchers and whose
        // application deploy status is 2, the same set beforeF7Select applies. try-with-resources
        // closes the DataSet even if building an item fails.
        try (
                DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_entityobject", "id,name,number", new QFilter[]{voucherQfilter, modeltypeQfilter, appFilter}, "number")
        ) {
            for (Row dyn : ds) {
                // Each item shows the entity name and carries the entity id as its value.
                ComboItem item = new ComboItem(new LocaleString(dyn.getString("name")), dyn.getString("id"));
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Shared by all cases: maps a rule number to its failure message and feeds
        // showErrorMessage.
        Map<String, String> errorMap = new HashMap<>();
        switch (evt.getItemKey()) {
            case "tbldisable":
                if (!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(), "fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("没有“事件分流规则”的“禁用”权限，请联系管理员。",
                            "FahEventDispatchSchemePlugin_25",
                            "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // 获取选中的pk
                List<Object> ids = getSelectedRowPKs().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    return;
                }
                // 获取可禁用的pk
                List<Object> pKs = FahDispatchRuleDaoImpl.getUpdateablePKs(ids, "1");
                // 剩余的为已禁用的pk
                ids.removeAll(pKs);
                // pKs holds the selected keys returned by getUpdateablePKs for status 1; after
                // removeAll, ids keeps only the remaining keys, which are reported as errors
                // rather than switched.
                if (!pKs.isEmpty()) {
                    // 将pk对应的规则禁用
                    FahDispatchRuleDaoImpl.switchEnable(pKs, "0");
                    // 记录操作日志：禁用操作，禁用成功的所有规则编码
                    OperationLogUtils.addLog("fah_evt_dispatch_scheme",
                            ResManager.loadKDString("禁用", "FahEventRulePlugin_20", "fi-ai-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("编码%s禁用成功。", "FahEventRulePlugin_18", "fi-ai-formplugin", new Object[0]),
                                    EventDispatchSchemeUtils.getNumberStrByPk(pKs)));
                }
                // Example: select 3 rules, 2 enabled and 1 already disabled. Two are switched to 0
                // and logged, one number lands in errorMap, and showErrorMessage reports 3 total,
                // 2 succeeded and 1 failed.
                if (!ids.isEmpty()) {
                    // 获取无法禁用的的modelNumber集合
                    List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(ids);
                    for (String number : numbers) {
                        errorMap.put(number, ResManager.loadKDString("规则已禁用，无需禁用。", "FahEventGenRuleList_3",
                                "fi-ai-formplugin", new Object[0]));
                    }
                }
                showErrorMessage(pKs.size(), errorMap, ResManager.loadKDString("禁用", "FahEventGenRuleList_4", "fi-ai-formplugin", new Object[0]));
                // Re-clicks the current node so the list reloads with the new statuses.
                refreshList(getSelectedBillNo());
                break;
            case "tblenable":
                if (!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(), "fah_evt_dispatch_scheme")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有“启用”权限。",
                            "FahEventGenRuleList_17",
                            "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // 获取选中的pk
                ids = getSelectedRowPKs().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    return;
                }

                // 校验启用的规则操作组织是否重复
                List<Long> pKsLong = ids.stream().map(ObjectConverterFactory::getLong).collect(Collectors.toList());
                Map<Long, String> validationErrors = FahEventDispatchSchemeOpUtil.validateEnableOrgDuplicate(pKsLong);
                if (!validationErrors.isEmpty()) {
                    List<Object> failedPks = new ArrayList<>(10);
                    for (Map.Entry<Long, String> entry : validationErrors.entrySet()) {
                        failedPks.add(entry.getKey());
                    }
                    // 获取校验失败的数据
                    List<String> failedNumbers = FahDispatchRuleDaoImpl.getModelNumberById(failedPks);
                    // 将失败信息按顺序添加到errorMap
                    int i = 0;
                    // Messages are paired with numbers by position. The i-th entry of
                    // validationErrors gets the i-th number returned by getModelNumberById, and
                    // entries past that list's size get no errorMap line.
                    for (Map.Entry<Long, String> entry : validationErrors.entrySet()) {
                        if (i < failedNumbers.size()) {
                            errorMap.put(failedNumbers.get(i), entry.getValue());
                        }
                        i++;
                    }
                    // 从选中的ids中移除校验失败的
                    ids.removeAll(failedPks);
                }
                // When every selected rule failed validation, the result is reported with zero
                // successes and the method stops before any update.
                if (ids.isEmpty()) {
                    showErrorMessage(0, errorMap, ResManager.loadKDString("启用", "FahEventGenRuleList_6", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // 获取可启用的pk
                pKs = FahDispatchRuleDaoImpl.getUpdateablePKs(ids, "0");
                // 剩余的为已启用的pk
                ids.removeAll(pKs);

                // Same split as disabling with the statuses reversed: getUpdateablePKs with 0
                // yields rules that can be enabled, and the rest are already enabled.
                if (!pKs.isEmpty()) {
                    // 将pk对应的规则启用
                    FahDispatchRuleDaoImpl.switchEnable(pKs, "1");
                    // 记录操作日志：启用操作，启用成功的所有规则编码
                    OperationLogUtils.addLog("fah_evt_dispatch_scheme",
                            ResManager.loadKDString("启用", "FahEventRulePlugin_21", "fi-ai-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("编码“%1$s”启用成功。", "FahEventRulePlugin_19", "fi-ai-formplugin", new Object[0]),
                                    EventDispatchSchemeUtils.getNumberStrByPk(pKs)));
                }

                if (!ids.isEmpty()) {
                    // 获取无法启用的的modelNumber集合
                    List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(ids);
                    for (String number : numbers) {
                        errorMap.put(number, ResManager.loadKDString("规则已启用，无需启用。", "FahEventGenRuleList_5",
                                "fi-ai-formplugin", new Object[0]));
                    }
                }

                showErrorMessage(pKs.size(), errorMap, ResManager.loadKDString("启用", "FahEventGenRuleList_6", "fi-ai-formplugin", new Object[0]));
                refreshList(getSelectedBillNo());
                break;
            case "tblrefresh":
                // Refresh rebuilds the whole tree from the database instead of only reloading the
                // list.
                initTree();
                break;
            default:
                break;
        }
    }

    /**
     * 根据treeNode的id找到对应的TreeNode,模拟树节点单击以刷新列表
     * @param billNo 节点id
     */
    private void refreshList(String billNo) {
        // Reads the tree back from the page cache JSON that initTree stored, so the id must exist
        // in the last built tree. The simulated click then reloads the list for that node.
        TreeNode root = getRootNode();
        TreeNode treeNode = root.getTreeNode(billNo);
        this.treev.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 获取选中的行
     */
    private ListSelectedRowCollection getSelectedRowPKs() {
        // Returns only the rows ticked in the bill list control, not every row on the page.
        BillList billList = this.getView().getControl(KEY_BILLLISTAP);
        return billList.getSelectedRows();
    }

    /**
     * 处理结果信息
     *
     * @param successSize 成功条数
     * @param errorMap 失败信息
     * @param opName 操作名称
     */
    public void showErrorMessage(int successSize, Map<String, String> errorMap, String opName) {
        // Three outcomes. No errors gives a success toast. Zero successes with exactly one error
        // shows that single message as a toast. Anything else opens a modal result form listing
        // every failure.
        if (errorMap.isEmpty()) {
            String successMsg = String.format(ResManager.loadKDString("%1$s成功。",
                    "FahEventGenRuleList_7", "fi-ai-formplugin", new Object[0]), opName);
            // 操作成功
            this.getView().showSuccessNotification(successMsg);
            return;
        }
        if (successSize == 0 && errorMap.size() == 1) {
            for (String value : errorMap.values()) {
                this.getView().showErrorNotification(value);
            }
            return;
        }
        String titleMsg = ResManager.loadKDString("共“%1$d”条数据，“%2$s”成功“%3$d”条，失败“%4$d”条。",
                "FahEventGenRuleList_8", "fi-ai-formplugin", new Object[0]);
        // Example: 2 successes and 3 errors give a title of 5 in total, 2 succeeded and 3 failed.
        String title = String.format(titleMsg, successSize + errorMap.size(), opName, successSize, errorMap.size());
        List<String> list = new LinkedList<>();
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            // Each line reads as the number, a full-width colon, then the message.
            sb.append(entry.getKey()).append("：").append(entry.getValue());
            list.add(sb.toString());
        }
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", list);
        // closedCallBack matches this action id and refreshes the list after the dialog closes.
        parameters.setCloseCallBack(new CloseCallBack(this, "showErrorMsg"));
        this.getView().showForm(parameters);
    }

    /**
     * 初始化左侧树，并禁用新增、修改、删除按钮
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built on first load. The new, edit and delete buttons are then disabled on
        // this list, and the license check may show a tip.
        initTree();
        // 禁用新增、修改、删除按钮
        this.getView().setEnable(Boolean.FALSE, "btnnew", "btnedit", "btndel");
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    /**
     * 列表中的来源组织字段，按规则的来源单据批量查询后回填
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = getControl("billlistap");
        // Collects the key of every row on the current list page so the source bills are looked up
        // in one query rather than one per row.
        Set<Object> pks = billList.getCurrentListAllRowCollection().stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toSet());
        DynamicObjectCollection collection = QueryServiceHelper.query("fah_evt_dispatch_scheme", "id,group.number", new QFilter[]{new QFilter("id", QCP.in, pks)});
        Map<Long, String> sourcemap = new HashMap<>(collection.size());
        for (DynamicObject obj : collection) {
            sourcemap.put(obj.getLong("id"), obj.getString("group.number"));
        }
        // 批量通过来源单据查询源组织
        Map<String, String> map = FahRegBillDao.batchQuerySrcOrg(sourcemap.values());
        // index follows the iteration order of getCurrentListAllRowCollection, which is the row
        // position setCellFieldValue expects. Both the key collection and this loop must therefore
        // walk the same collection.
        int index = 0;
        for (ListSelectedRow row : billList.getCurrentListAllRowCollection()) {
            // The cast expects Long primary keys, matching the id keys in sourcemap. A row missing
            // from the query gets a null source bill.
            String sourceBill = sourcemap.get((Long) row.getPrimaryKeyValue());
            billList.setCellFieldValue("orgsrcfield", index++, EventDispatchSchemeUtils.getSourceBillEntryName(sourceBill, map.get(sourceBill)));
        }
    }

    /**
     * 初始化左侧树
     */
    private void initTree() {
        // Read before the nodes are cleared, because getSelectedBillNo may consume a one-time bill
        // type handed over by the parent page.
        String selectedBillNo = getSelectedBillNo();
        this.treev.deleteAllNodes();
        /** 缓存树数据 */
        Map<String, List<String>> basedataInfo = new HashMap<>();
        // initBillTree fills basedataInfo with node id to bill number lists while it builds the
        // tree.
        TreeNode root = initBillTree(basedataInfo);
        this.treev.addNode(root);
        TreeNode focusNode = null;
        // Focus order: first the previously selected or handed-over node if it still exists, then
        // the first child of the root, then the root itself.
        if (StringUtils.isNotEmpty(selectedBillNo)) {
            TreeNode selectedTreeNode = root.getTreeNode(selectedBillNo);
            if (null != selectedTreeNode) {
                focusNode = selectedTreeNode;
            }
        }
        if (null == focusNode) {
            List<TreeNode> children = root.getChildren();
            if (null != children && !children.isEmpty()) {
                focusNode = children.get(0);
            } else {
                focusNode = root;
            }
        }
        this.treev.focusNode(focusNode);
        // baseInfo is cached before the simulated click because setFilter reads it when the list
        // reloads.
        this.getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
        this.treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        this.getView().updateView("billlistap");
        // This tree JSON is what refreshList, beforeDoOperation and search read back later.
        this.getPageCache().put("Root", SerializationUtils.toJsonString(root));
    }

    /**
     * 初始化单据树
     * @param basedataInfo 缓存树数据
     * @return 树
     */
    private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
        // 构建树
        TreeNode root = createTreeNode("", BILL_ROOT_ID, ResManager.loadKDString("已注册接入的单据列表", "FahEventDispatchSchemeTreeList_5", "fi-ai-formplugin", new Object[0]), true);
        // 1-生成普通单据树
        createBillNodes(basedataInfo, root);
        // 2-生成事件库树
        createEventNodes(basedataInfo, root);
        // Bill nodes are added before event nodes because createEventNodes looks for the finance
        // cloud node among them and creates its own only when none exists.
        return root;
    }


    /** 树的节点都用该方法*/
    private static TreeNode createTreeNode(String parentId, String id, String name,boolean isOpened) {
        // isOpened only sets the initial expansion; only the root is created open.
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(name);
        node.setIsOpened(isOpened);
        return node;
    }

    /**
     * 1-生成普通单据树
     *
     * @param baseDataInfo 缓存树数据
     * @param root 树根
     */
    private void createBillNodes(Map<String, List<String>> baseDataInfo, TreeNode root) {
        Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
        Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();
        // The DAO fills both maps and baseDataInfo in place: cloud id to app id and name, and app
        // id to entity id and name.
        FahRegBillDao.getNormalBillTreeNode(cloudAndAppMap, bizAppAndEntityMap, baseDataInfo);

        // With no registered normal bill no cloud node is built, though createEventNodes may still
        // add the event library.
        if (cloudAndAppMap.isEmpty()) {
            return;
        }

        // Clouds are walked in the order the platform returns them, and only clouds present in
        // cloudAndAppMap get a node.
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("id");
            Map<String, String> appMap = cloudAndAppMap.get(cloudId);
            if (null != appMap) {
                String cloudName = cloud.getString("name");
                TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, cloudId, cloudName,false);
                root.addChild(cloudNode);
                for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
                    String appId = appEntry.getKey();
                    String appName = appEntry.getValue();
                    TreeNode appNode = createTreeNode(cloudId, appId, appName,false);
                    Map<String, String> entityMap = bizAppAndEntityMap.get(appId);
                    // An app with no entities is skipped even though its cloud node is already
                    // attached. Entity nodes are marked as leaves, which the new operation in
                    // beforeDoOperation requires.
                    if (null != entityMap) {
                        cloudNode.addChild(appNode);
                        for (Map.Entry<String, String> entry : entityMap.entrySet()) {
                            TreeNode childNode = createTreeNode(appId, entry.getKey(), entry.getValue(),false);
                            childNode.setLeaf(true);
                            appNode.addChild(childNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * 2-生成事件库树
     * @param baseDataInfo 缓存树数据
     * @param firstRoot 根
     */
    private void createEventNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {
        Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
        // LinkedHashMap keeps the group order produced by the DAO when the groups become children.
        FahRegBillDao.getEvtBillTreeNode(eventGroupMap, baseDataInfo);
        if (!eventGroupMap.isEmpty()) {
            // 事件库节点挂在财务云节点下，且需放在首位
            TreeNode eventAppNode = createTreeNode(FormBuilderConstant.CLOUD_FI_ID, FormBuilderConstant.BIZ_APP_ID,
                    ResManager.loadKDString("会计事件库",
                            "FahEventDispatchSchemeTreeList_3", "fi-ai-formplugin", new Object[0]),false);
            eventAppNode.addChildren(new ArrayList<>(eventGroupMap.values()));
            // Looks for the finance cloud node by id among the nodes createBillNodes built.
            TreeNode fiNode = firstRoot.getTreeNode(FormBuilderConstant.CLOUD_FI_ID);
            // 存在财务云节点即在第一个位置添加
            if (null != fiNode) {
                fiNode.addChild(0, eventAppNode);
            } else {
                // 财务云节点ID取fi云ID
                TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, FormBuilderConstant.CLOUD_FI_ID,
                        ResManager.loadKDString("财务云",
                                "FahEventDispatchSchemeTreeList_4", "fi-ai-formplugin", new Object[0]),false);
                // When no registered bill belongs to the finance cloud, a new finance cloud node
                // is appended after any existing cloud nodes.
                firstRoot.addChild(cloudNode);
                cloudNode.addChild(0, eventAppNode);
            }
        }
    }

    /**
     * F7过滤
     *
     * @param event F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // 来源单据
        String field = event.getFieldName();
        // Only group fields, the source bill lookup, are restricted, with the same three filters
        // as getSourceBillComboList. Other F7 lookups are left as they are.
        if (field.startsWith("group")) {
            /** 业务模型 */
            QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
            /** 可产生凭证 */
            QFilter voucherQfilter = new QFilter("voucher", QCP.equals, CheckBoxEnum.TRUE.getValue());
            /** 可应用 = "在用" 表示 可应用 */
            QFilter appFilter = new QFilter("bizappid.deploystatus", QCP.equals, "2");

            event.getQfilters().add(modeltypeQfilter);
            event.getQfilters().add(voucherQfilter);
            event.getQfilters().add(appFilter);
        }
    }

    /**
     * 树节点单击事件,获取树节点number(treeNode.getId)
     *
     * @param e 树节点单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String nodeId = (String) e.getNodeId();
        // The clicked node id is cached under number. getSelectedBillNo falls back to it, and
        // setFilter uses it to choose the bills shown.
        this.getPageCache().put("number", nodeId);
    }

    /**
     * 通过业务组织过滤规则
     *
     * @param e 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // An explicit iterator is used so group and usableorg filters can be removed while they
        // are walked.
        Iterator<QFilter> iterator = e.getQFilters().iterator();
        Set<Long> pks = null;
        int hasChosenCreateOrg = 0;
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            /** 创建组织过滤设置到缓存里面 */
            String property =qFilter.getProperty();
            // The chosen creation org is cached as a string so the new operation in
            // beforeDoOperation can use or check it.
            if("org.id".equals(property)){
                getPageCache().put("createOrg",ObjectConverterFactory.getString(qFilter.getValue()));
                hasChosenCreateOrg++;
            } else if (property.startsWith("group")) {
                // Group filters from the panel are dropped, because the selected tree node sets
                // the group filter further down.
                iterator.remove();
            } else if (property.startsWith("usableorg")) {
                /** 使用组织字段过滤 */
                iterator.remove();
                // The value may be a single Long or Integer id or a list of ids; any other type
                // yields an empty id list.
                Object value = qFilter.getValue();
                LinkedList<Object> ids = new LinkedList<>();
                if (value instanceof Long || value instanceof Integer) {
                    ids.add(value);
                } else if (value instanceof List) {
                    ids.addAll((List) value);
                }
                // usableorg is replaced by an id filter on the schemes found for those orgs. If
                // several usableorg filters appear, only the last lookup is kept.
                pks = FahDispatchRuleDaoImpl.querySchemeByUseableOrg(ids);
            }
        }
        // Clears a stale org once the panel no longer filters by it, so the new operation falls
        // back to its defaults.
        if (hasChosenCreateOrg == 0) {
            getPageCache().remove("createOrg");
        }
        if (pks != null) {
            e.getQFilters().add(new QFilter("id", QCP.in, pks));
        }

        /** 过滤只能查看有权限的组织 */
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                "2FMS=8GUFGGN", "fah_evt_dispatch_scheme", PermissonType.VIEW.getPermId());
        // Users limited to some orgs only see schemes whose org is among them; with all-org
        // permission no filter is added.
        if (!permOrgRs.hasAllOrgPerm()) {
            List<Long> idList = permOrgRs.getHasPermOrgs();
            e.getQFilters().add(new QFilter("org.id", QCP.in, idList));
        }

        /** 按左侧树选中节点过滤 */
        Map<String, List<String>> basedataInfo = getLeftTreeBaseDataInfo();
        String nodeId = getSelectedBillNo();
        // Example: clicking the root with baseInfo {A:[b1,b2], B:[b3]} filters group in
        // [b1,b2,b3].
        if (BILL_ROOT_ID.equals(nodeId)) {
            // 获取所有需要过滤的model
            List<String> billNumList = basedataInfo.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            QFilter qFilter = new QFilter("group", QCP.in, billNumList);
            e.getQFilters().add(qFilter);
        } else {
            List<String> billNumList = basedataInfo.get(nodeId);
            QFilter qFilter;
            // A cloud or app node maps to its bill numbers. A node with no entry, such as an
            // entity leaf, is compared to group directly by its id.
            if (billNumList != null && !billNumList.isEmpty()) {
                // 节点ID有对应的billNumList时，取其中的model进行过滤
                qFilter = new QFilter("group", QCP.in, billNumList);
            } else {
                // 否则直接将节点ID作为过滤项
                qFilter = new QFilter("group", QCP.equals, nodeId);
            }
            e.getQFilters().add(qFilter);
        }
    }

    private String getSelectedBillNo() {
        // A bill type handed over by a parent page takes precedence over the last clicked node.
        String billType = getBillNoFromParentPage();
        if (billType != null) return billType;
        return this.getPageCache().get("number");
    }

    private String getBillNoFromParentPage() {
        try {
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                String billType = parentView.getPageCache().get("param_billtype");
                if (!StringUtils.isNotBlank(billType)) {
                    return null;
                }
                // Removed after reading so the handover applies only once; later calls fall back
                // to the cached number.
                parentView.getPageCache().remove("param_billtype");
                return billType;
            }
        } catch (Exception e) {
            // Any failure while reaching the parent is logged and treated as no handover.
            logger.error(e);
        }
        return null;
    }

    private TreeNode getRootNode() {
        return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("Root"), TreeNode.class);
    }

    /**
     * 获取左侧树的单据信息
     *
     * @return 单据信息
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<String>> getLeftTreeBaseDataInfo() {
        // Deserialized from JSON as a raw Map; the values are the string lists written by
        // initTree.
        return (Map<String, List<String>>) SerializationUtils.fromJsonString(this.getPageCache().get("baseInfo"), Map.class);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        /** 组织 */
        if (null != args.getFieldName()
                && (args.getFieldName().startsWith("org") || args.getFieldName().startsWith("usableorg"))) {
            /**过滤只能查看有权限的组织*/
            HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                    "2FMS=8GUFGGN", "fah_evt_dispatch_scheme", PermissonType.VIEW.getPermId());
            if (!permOrgRs.hasAllOrgPerm()) {
                List<Long> idList = permOrgRs.getHasPermOrgs();
                QFilter orgFilter = new QFilter("id", QCP.in, idList);
                args.addCustomQFilter(orgFilter);
            }
        }
    }

    /**
     * 组织过滤字段默认值
     *
     * @param args 过滤容器初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        /**
         * 按参数清除默认过滤值
         */
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator = filterColumnList.iterator();
        // When the opener sets param_clear_filter to true, default values are cleared on every
        // common column and the org default is skipped.
        boolean clearQFilter = Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("param_clear_filter"));
        while (iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) iterator.next();
            if (clearQFilter) {
                filterColumn.getDefaultValues().clear();
                continue;
            }
            /** 只处理组织字段 */
            if (!filterColumn.getFieldName().startsWith("org")) {
                continue;
            }
            CommonFilterColumn orgColumn = (CommonFilterColumn) filterColumn;
            // The default org is applied only when no creation org is cached yet. It is cached
            // immediately so the new operation sees it.
            if (StringUtils.isEmpty(this.getPageCache().get("createOrg"))) {
                String defaultOrgId = getDefaultOrgId();
                orgColumn.setDefaultValue(defaultOrgId);
                this.getPageCache().put("createOrg", defaultOrgId);
            }
            // Stops after the first org column.
            break;
        }
    }

    private String getDefaultOrgId() {
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN",
                "fah_evt_dispatch_scheme", PermissonType.VIEW.getPermId());
        // Limited users get their first permitted org, or an empty string when they have none.
        // Users with all-org permission get the current request's org.
        if (!permOrgRs.hasAllOrgPerm()) {
            List<Long> idList = permOrgRs.getHasPermOrgs();
            if(!idList.isEmpty()){
                return ObjectConverterFactory.getString(idList.get(0));
            }
            // 没有分配组织
            return "";
        }
        // 当前登录组织
        return ObjectConverterFactory.getString(RequestContext.get().getOrgId());
    }

    /**
     * 新增前校验创建组织及所选树节点；
     * 删除前剔除启用状态和系统预置的规则，只删除其余的规则。
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String keyName = ((FormOperate) args.getSource()).getOperateKey();
        // For new: resolve the creation org, check it, then require a leaf tree node.
        if ("new".equals(keyName)) {
            HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                    "2FMS=8GUFGGN", "fah_evt_dispatch_scheme", PermissonType.NEW.getPermId());
            /** 当前组织 */
            if (StringUtils.isEmpty(this.getPageCache().get("createOrg"))) {
                // With no cached org, a limited user takes the first org with new permission, and
                // a user with none is stopped. A user with full permission gets the user's main
                // org.
                if (!permOrgRs.hasAllOrgPerm()) {
                    if (!permOrgRs.getHasPermOrgs().isEmpty()) {
                        this.getPageCache().put("createOrg", ObjectConverterFactory.getString(permOrgRs.getHasPermOrgs().get(0)));
                    } else {
                       getView().showTipNotification(ResManager.loadKDString("请选择创建组织。",
                                "FahEventDispatchSchemeTreeList_2",
                                "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    this.getPageCache().put("createOrg", ObjectConverterFactory.getString(UserServiceHelper.getUserMainOrgId(UserServiceHelper.getCurrentUserId())));
                }
            }
            //检查选择的组织
            else {
                // A comma in the cached value is taken to mean more than one org was chosen in the
                // filter.
                if (this.getPageCache().get("createOrg").contains(",")) {
                    getView().showTipNotification(ResManager.loadKDString("新增时仅支持选择一个创建组织。",
                            "FahDataValMapList_13",
                            "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!permOrgRs.hasAllOrgPerm() && !permOrgRs.getHasPermOrgs().contains(
                        ObjectConverterFactory.getLong(this.getPageCache().get("createOrg")))) {
                    getView().showTipNotification(ResManager.loadKDString("所选组织没有“新建”权限。",
                            "FahDataValMapList_16",
                            "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            String selectedBillNo = getSelectedBillNo();
            TreeNode rootNode = getRootNode();
            // Only leaf nodes, the entity nodes built in createBillNodes, allow new.
            if (!rootNode.getTreeNode(selectedBillNo).isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("请选择明细节点的“单据类型”新增“事件分流规则”。",
                        "FahEventDispatchSchemeTreeList_0",
                        "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("delete".equals(keyName)) {
            Map<String, String> errorMap = new HashMap<>();
            // Delete filters the selection in two passes, first enabled rules and then
            // system-preset ones. Each rejected key is removed from ids and recorded in errorMap.
            List<Object> ids = getSelectedRowPKs().stream().map(row -> row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // 检查选中的数据中已启用的剔除
            List<Object> pKs = FahDispatchRuleDaoImpl.getUpdateablePKs(ids, "1");
            boolean isCancel = false;
            if (!pKs.isEmpty()) {
                List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(pKs);
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除启用状态的事件分流规则。",
                            "FahEventDispatchSchemeTreeList_1", "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(pKs);
                isCancel = true;
            }
            // 检查选中的数据中系统预置的剔除
            List<Object> systemPKs = FahDispatchRuleDaoImpl.getSystemPKs(ids, "1");
            if (!systemPKs.isEmpty()) {
                List<String> numbers = FahDispatchRuleDaoImpl.getModelNumberById(systemPKs);
                for (String number : numbers) {
                    errorMap.put(number, ResManager.loadKDString("不能删除系统预置的事件分流规则。",
                            "FahEventDispatchSchemeTreeList_6", "fi-ai-formplugin", new Object[0]));
                }
                ids.removeAll(systemPKs);
                isCancel = true;
            }
            // If anything was rejected, the standard delete is cancelled and the remaining ids are
            // deleted directly; otherwise the standard operation runs unchanged. Example: 5
            // selected, 2 enabled and 1 preset gives 2 deleted and a report of 5 total, 2
            // succeeded and 3 failed.
            if (isCancel) {
                args.setCancel(true);
                // 删除
                FahDispatchRuleDaoImpl.deleteRuleByIds(ids);
                showErrorMessage(ids.size(), errorMap, ResManager.loadKDString("删除", "FahEventGenRuleList_11", "fi-ai-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the result dialog opened by showErrorMessage triggers a reload.
        if ("showErrorMsg".equals(evt.getActionId())) {
            refreshList(getSelectedBillNo());
        }
    }

    /**
     * Pressing Enter again with the same text steps through the matches. The remaining matches are
     * queued in the page cache under a key built from the search text.
     */
    public void search(SearchEnterEvent arg) {
        Search search = (Search) arg.getSource();
        String firstRootStr = this.getPageCache().get("Root");
        if (StringUtils.isEquals("searchap", search.getKey())) {
            TreeView tree = this.getView().getControl("treeview");
            String searchText = arg.getText();
            String pageCahe = this.getPageCache().get("FahEventDispatchSchemeTreeList" + searchText);
            if (StringUtils.isNotBlank(pageCahe)) {
                List<TreeNode> list =
                        SerializationUtils.fromJsonStringToList(pageCahe, TreeNode.class);
                // Pops the first queued match and stores the rest. Once the stored queue is empty,
                // the next Enter with that text rebuilds it from the tree and starts over.
                if (!list.isEmpty()) {
                    tree.focusNode(list.get(0));
                    // 模拟树节点单击事件
                    refreshList(list.get(0).getId());
                    list.remove(0);
                    this.getPageCache().put("FahEventDispatchSchemeTreeList" + searchText, SerializationUtils.toJsonString(list));
                } else {
                    getList(firstRootStr, searchText, tree);
                }

            } else {
                getList(firstRootStr, searchText, tree);
            }
        }
    }

    private void getList(String RootStr, String searchText, TreeView tree) {
        // Searches the cached tree JSON rather than the control, so the results reflect the last
        // initTree.
        TreeNode firstRoot =
                SerializationUtils.fromJsonString(RootStr, TreeNode.class);
        // 搜索树
        TreeNode searchTreefirstRoot = BuildTree.searchTree(searchText, firstRoot);
        List<TreeNode> list = getTreeNodes(searchTreefirstRoot, new ArrayList<>());
        if (!list.isEmpty()) {
            tree.focusNode(list.get(0));
            // 模拟树节点单击事件
            refreshList(list.get(0).getId());
            list.remove(0);
        }
        // Only a non-empty remainder is cached, so with a single match the next Enter searches
        // again.
        if (!list.isEmpty()) {
            this.getPageCache().put("FahEventDispatchSchemeTreeList" + searchText, SerializationUtils.toJsonString(list));
        }
    }

    /**
     * 查找出所有的叶子节点
     *
     * @param searchTreeRoot 搜索树的根
     * @param list 收集叶子节点的列表
     * @return 叶子节点列表
     */
    private List<TreeNode> getTreeNodes(TreeNode searchTreeRoot, List<TreeNode> list) {
        // A node whose children list is null counts as a leaf and is collected. A node with a
        // list, even an empty one, is descended into and adds nothing itself.
        if (!searchTreeRoot.getChildren().isEmpty()) {
            Iterator<TreeNode> iterator = searchTreeRoot.getChildren().iterator();
            while (iterator.hasNext()) {
                TreeNode node = iterator.next();
                if (node.getChildren() != null) {
                    getTreeNodes(node, list);
                } else {
                    list.add(node);
                }
            }
        }
        return list;
    }
}
