/*
 * Shows a tree-plus-list page of value-formula (取值公式) records and replaces the standard toolbar
 * actions with copy, disable and level-aware new. Clicking a tree node stores the node id and its
 * level in the page cache. setFilter and the new button then read that state back, so a node must
 * be clicked before either can use it. The tree is built by initTree on first load and rebuilt
 * after refresh, delete and any child-form close. Children are loaded lazily through
 * queryTreeNodeChildren, and list rows come from FahDvfRefExprListDataProvider, which rewrites
 * them for display.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahDvfRefExprUtil;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class FahDvfRefExprList extends AbstractTreeListPlugin implements TreeNodeQueryListener {

    private TreeView treeView;

    /**
     * Looks up the "treeview" control on first use and keeps it in the field, so every later call
     * returns the same instance.
     */
    public TreeView getTreeView() {
        if (treeView == null) {
            treeView = this.getControl("treeview");
        }
        return treeView;
    }

    @Override
    public void initialize() {
        super.initialize();
        // 屏蔽 标准的 新增、编辑、删除 按钮
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the lazy-load listener, so expanding a node calls
        // queryTreeNodeChildren.
        this.getTreeView().addTreeNodeQueryListener(this);
        this.addItemClickListeners("tbldisable");
        this.addItemClickListeners("tblcopy");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The license check runs before the tree is built, and the tree is filled only when the
        // page is first created.
        super.afterCreateNewData(e);
        // 校验license
        LicenseUtil.checkFahLicenseWithTips(this.getView());
        // 初始化树
        FahDvfRefExprUtil.initTree(this, this.getTreeView());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Filters the list by the node level that treeNodeClick put in the page cache.
        super.setFilter(e);

        // 根据树节点层级，设置数据过滤
        FahDvfRefExprUtil.setQFilterByLevel(this.getPageCache(), e);
    }

    /**
     * 设置定制dataProvider
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The custom provider replaces the entry key and the expression JSON in each row with
        // readable text before the list shows them.
        args.setListDataProvider(new FahDvfRefExprListDataProvider());
    }

    /**
     * 工具栏事件（覆盖标准新增、复制、禁用按钮）
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        // For copy and disable, the event is cancelled so that only the custom handling runs.
        if ("tblcopy".equals(itemKey)) {
            // 复制
            evt.setCancel(true);
            List<Object> primaryKeyValues = this.getSelectedRows()
                    .stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            // Primary keys are cast to Long, so this list holds one Long for each selected row.
            List<Long> kidList = primaryKeyValues.stream()
                    .map(e -> (Long) e)
                    .collect(Collectors.toList());
            // Copy needs exactly one row. For example, with two or zero rows selected the tip is
            // shown and nothing is copied, and the standard action stays cancelled.
            if (kidList.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据复制。", "FahDvfRefExprList_7",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }
            FahDvfRefExprUtil.doCopy(this, kidList);
        } else if ("tbldisable".equals(itemKey)) {
            // 禁用
            evt.setCancel(true);
            FahDvfRefExprUtil.disableRefExpr(this);
        } else if ("tblnew".equals(itemKey)) {
            // 新增：按树选中节点的层级打开新增页面
            String nodeLevel = FahDvfRefExprUtil.getSelectedNodeLevel(this.getPageCache());
            if ("entry".equals(nodeLevel)) {
                // 分录节点
                evt.setCancel(true);
                FahDvfRefExprUtil.openNewRefExprFormByEntry(this);
            } else if ("bill".equals(nodeLevel)) {
                // 单据节点
                evt.setCancel(true);
                FahDvfRefExprUtil.openNewRefExprFormByBill(this);
            } else if ("refexpr".equals(nodeLevel)) {
                // 取值公式节点
                evt.setCancel(true);
                FahDvfRefExprUtil.openNewRefExprFormByRef(this);
            }
        }
    }

    /**
     * 工具栏事件（刷新树）
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        if ("tblrefresh".equals(itemKey)) {
            // 刷新
            FahDvfRefExprUtil.initTree(this, this.getTreeView());
        }
    }

    /**
     * 操作监听器
     *
     * @param args 操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Rebuilds the tree after a delete, so nodes for the removed records disappear.
        if ("delete".equals(operateKey)) {
            // 刷新树
            FahDvfRefExprUtil.initTree(this, this.getTreeView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // super is not called here, and only the disable confirmation is handled; other
        // message-box callbacks are ignored.
        String callBackId = event.getCallBackId();
        if ("disable_ref_confirm_call_back_id".equals(callBackId)) {
            // 禁用确认回调
            FahDvfRefExprUtil.disableConfirmRefCallBack(this, event);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Rebuilds the tree after any child form closes, whatever its action id, so edits, copies
        // and new records show up.
        super.closedCallBack(evt);

        // 刷新
        FahDvfRefExprUtil.initTree(this, this.getTreeView());
    }

    /**
     * 树节点单击事件，记录选中节点及其层级
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);

        String nodeId = (String) e.getNodeId();
        String parentNodeId = (String) e.getParentNodeId();

        // The level is worked out before the new node id is written to the page cache, so
        // determineNodeLevel sees the cache as it stood before this click.
        String nodeLevel = FahDvfRefExprUtil.determineNodeLevel(this.getPageCache(), parentNodeId, nodeId);
        // 记录当前节点
        FahDvfRefExprUtil.putSelectedNodeId(this.getPageCache(), nodeId);
        // 记录当前节点层级关系
        FahDvfRefExprUtil.putSelectedNodeLevel(this.getPageCache(), nodeLevel);
    }

    /**
     * Runs only for the tree's "searchap" box, and only with non-blank text, so empty searches
     * leave the tree as it is.
     */
    public void search(SearchEnterEvent event) {
        final Search search = (Search) event.getSource();

        if (!"searchap".equals(search.getKey())) {
            // 仅处理树的搜索框
            return;
        }

        String searchText = event.getText();

        if (StringUtils.isBlank(searchText)) {
            return;
        }

        FahDvfRefExprUtil.searchInTree(this.getPageCache(), this.getTreeView(), searchText);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();

        // Empty ids load nothing. Only ids containing "." get formula child nodes, so expanding
        // any other node adds no children here.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }

        if (!nodeId.contains(".")) {
            // 不含“.”的节点不加载取值公式子节点
            return;
        }

        // 加载取值公式子节点
        List<TreeNode> refExprNodes = FahDvfRefExprUtil.loadRefExprChildNodes(nodeId);
        this.getTreeView().addNodes(refExprNodes);
    }
}
