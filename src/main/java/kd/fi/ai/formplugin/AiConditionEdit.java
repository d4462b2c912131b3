/*
 * Drives a condition editor whose two tabs are a filter grid and an expression page with a field
 * tree, configured entirely from the opener's custom parameters (build, formula, entitynumber,
 * isevent, filterColumns, srcMainEntityType). afterCreateNewData and afterBindData fill the grid
 * and the expression; the expression tab is built only on first selection, when the full field
 * tree is serialized to JSON under "treenodes" in both the page cache and the show parameter,
 * where search and the function-setting dialog read it back. On OK the formula is syntax-checked,
 * translated to readable text, validated, serialized back to the parent, and the form closes.
 * Event-based entities are resolved from a numeric id through AiEventMetaUtil; all others come
 * from the metadata cache.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.FuncSettingHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.formplugin.botp.ConditionEdit;
import kd.fi.ai.formplugin.botp.FormulaEditHelper;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.ExpressionViewUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class AiConditionEdit extends ConditionEdit implements TreeNodeQueryListener , SearchEnterListener, TabSelectListener {

    /**
     * Custom-parameter key whose Boolean value, when present, sets whether the field tree shows
     * its root; tabSelected reads it through the same literal.
     */
    public static final String TREE_VIEW_ROOT_VISIBLE = "treeViewRootVisible";
    /**
     * Custom-parameter key; when its value is blank, afterCreateNewData and afterBindData skip all
     * setup, and getEntityType passes it to BuildTree.getMainType.
     */
    private static final String BUILD = "build";
    /**
     * Page-cache key that buildTreeNodes sets to "false" to stop child levels being read;
     * getBuildTreeParam treats it as true when absent.
     */
    private static final String READ_CHILD = "readChild";
    /**
     * Page-cache key that buildTreeNodes sets to "false" to leave id fields out of the tree; the
     * literal written there uses the same spelling.
     */
    private static final String INCLUDE_ID = "inCludeId";
    private static final String FALSE = "false";
    /**
     * Passed as the description argument to every BuildTree call, so the full tree, first-level
     * tree and lazily loaded levels agree.
     */
    private static final String FDATASCOPEDESC = "fdatascopedesc";
    private static final String SEARCHFIELD = "searchfield";
    private static final String KEY_BTNFUNCONLINEDOC = "funconlinedoc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNFUNCONLINEDOC);
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = this.getView().getControl("tv_fields");
        treeView.addTreeNodeQueryListener(this);

        Search search = this.getView().getControl(SEARCHFIELD);
        if (search != null) {
            search.addEnterListener(this);
        }

        Tab tabCondition = this.getView().getControl("tabap_condition");
        tabCondition.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
        if (StringUtils.isBlank(id)) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Removing the expression page means tabSelected never builds the field tree for this
        // form.
        if (customParams.containsKey("hideExpression") && (Boolean)customParams.get("hideExpression")) {
            Tab tab = this.getControl("tabap_condition");
            tab.deleteControls(new String[] { "tabpageap_expression" });
        }

        String conditonJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formulaObj = this.deserialize(conditonJson);

        this.getModel().setValue("fexpression", formulaObj.getExpression());
        String entityNumber = (String)customParams.get("entitynumber");
        boolean isevent = customParams.containsKey("isevent") && (Boolean)customParams.get("isevent");
        MainEntityType entityType;

        List<Map<String, Object>> filterColumns = (List<Map<String, Object>>)customParams.get("filterColumns");
        // For event entities entitynumber is parsed as a Long id, so a non-numeric value throws
        // NumberFormatException here.
        if (filterColumns == null && StringUtils.isNotBlank(entityNumber)) {
            entityType = null;
            if (isevent) {
                entityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
            } else {
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            }
            filterColumns = DapEntityTypeUtil.getFilterColumnsAll(entityType);
        }
        if (filterColumns != null) {
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
            filterGrid.setFilterColumns(filterColumns);
            // The entity number is set on the grid only for ordinary entities; event entities
            // reach the grid through the getEntityType(GetEntityTypeEventArgs) handler instead.
            if (!isevent) {
                filterGrid.setEntityNumber(entityNumber);
            }
        }
    }

    /**
     * Resolves the tree's source entity from the "event" string parameter and the build id, which
     * differ from the "isevent"/"entitynumber" pair used for the grid and tranFormula; it is
     * recomputed on every call.
     */
    private MainEntityType getEntityType() {
        String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
        String isEvent = (String)this.getView().getFormShowParameter().getCustomParam("event");
        MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
        return srcMainET;
    }

    /**
     * Reads a tree-building flag from the page cache: absent or empty (per isEmptyEx) gives true,
     * exactly "false" gives false, and any other text gives true.
     */
    private boolean getBuildTreeParam(String param) {
        String value = (String)this.getPageCache().get(param);
        if (StringUtils.isEmptyEx(value)) {
            return true;
        } else {
            return !FALSE.equals(value);
        }
    }

    private TreeNode getTreeNode() {
        // Builds only the first tree level; the flags come from whatever buildTreeNodes has
        // written to the page cache.
        TreeNode rootNode = BuildTree.buildSimpleTree(this.getEntityType(), FDATASCOPEDESC, ExpressionType.Condition,
            this.getBuildTreeParam(READ_CHILD), null, this.getBuildTreeParam(INCLUDE_ID));
        return rootNode;
    }

    @Override
    public void click(EventObject evt) {
        try {
            this.resetEntityType();
            Control ctlSource = (Control)evt.getSource();
            // 确定
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                checkOutEntry();
                //跳转在线文档页面
            } else if (KEY_BTNFUNCONLINEDOC.equals(ctlSource.getKey())) {
                this.getView().openUrl(VoucherOnlineDocument.FUNCTION_UASAGE.getLink());
            } else {
                this.getView().getFormShowParameter().setCustomParam("treenodes", this.getPageCache().get("treenodes"));
                super.click(evt);
            }
        } catch (Throwable e) {
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    /**
     *  模型实体不是ai_condition时，将数据模型的mainEntityType置空。
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    private void resetEntityType() throws NoSuchFieldException, IllegalAccessException {
        IDataModel model = this.getModel();
        MainEntityType type = this.getModel().getDataEntityType();
        if (!type.getName().equals("ai_condition")) {
            // Reaches the private field through the model's immediate superclass, so a model class
            // whose direct parent lacks "mainEntityType" throws NoSuchFieldException, which
            // callers turn into an error notification.
            Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
            ReflectionUtils.makeAccessible(field);
            field.set(model, null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
        if (StringUtils.isBlank(id)) {
            return;
        }
        String conditonJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(conditonJson)) {
            CRCondition conditionObj = (CRCondition)SerializationUtils.fromJsonString(conditonJson, CRCondition.class);
            FilterCondition filterCondition = (FilterCondition)conditionObj.getFilterCondition();
            if (filterCondition != null) {
                FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
            String expression = (String)this.getModel().getValue("fexpression");
            if (StringUtils.isBlank(expression)) {
                this.getModel().setValue("ftranexpr", "");
                this.getModel().setValue("fdescription", "");
                return;
            }

            String tranExpr = "";
            try {
                // Translation here uses the build-based entity type, whereas tranFormula resolves
                // the type from entitynumber.
                tranExpr = BuildTree.tranExpression(expression, this.getEntityType());
            } catch (FormulaException exp) {
                tranExpr = exp.getMessage();
            } // 兜底
            catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析出错，自动翻译失败。", "AiConditionEdit_2", "fi-ai-formplugin");
            }
            this.getModel().setValue("ftranexpr", tranExpr);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Node ids may be wrapped in braces and separated by '#'; only the last segment is
        // inserted. For example "{head#billno}" becomes "head#billno", splits into
        // ["head","billno"] and inserts "billno"; an id without '#' is inserted whole.
        String nodeID = e.getNodeId().toString();
        String[] split = nodeID.replace("{", "").replace("}", "").split("#");
        String expression = split[split.length - 1];
        FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", expression);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String)customParams.get("entitynumber");
        boolean isevent = customParams.containsKey("isevent") && (Boolean)customParams.get("isevent");
        if (isevent) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < 10; i++) {
                if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
                    MainEntityType newEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
                    e.setNewEntityType(newEntityType);
                    return;
                }
            }
        }

    }

    private void checkOutEntry() {

        // 表达式检查
        String conditonJson = "";
        CRFormula formulaObj = this.deserialize(conditonJson);
        this.getFormulaObj(formulaObj);

        try {
            if (StringUtils.isNotBlank(formulaObj.getExpression())) {
                FormulaEngine.extractVariables(formulaObj.getExpression());
            }
            String tranExpr = this.tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            // Prefers the cause's message, so a wrapped parser error shows its inner text inside
            // the localized quotation marks.
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("表达式语法错误：“%s”。", "AiConditionEdit_0", "fi-ai-formplugin"),
                exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Throwable exp) {
            this.getView().showErrorNotification(String
                .format(ResManager.loadKDString("表达式语法错误：“%s”。", "AiConditionEdit_0", "fi-ai-formplugin"), exp.getMessage()));
            return;
        }

        String currentFormId =
            (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
        String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
        // Validation uses the opener's button key, entity number and the cache value taken from
        // the form parameter; the returned status decides whether the form closes.
        VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
        // 校验条目是否为当前单据的
        if (returnData.isStatus()) {
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            // The cached tree is dropped only on successful return, just before closing.
            this.getPageCache().remove("treenodes");
            this.getView().close();
        } else if (!returnData.isStatus() && StringUtils.isNotEmptyEx(returnData.getMessage())) {
            this.getView().showTipNotification(returnData.getMessage());
        }
    }

    @Override
    protected String tranFormula(CRFormula formulaObj) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
        MainEntityType mainType = null;
        if (StringUtils.isBlank(entityNumber)) {
            return BuildTree.tranExpression(formulaObj.getExpression(), mainType);
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isevent = customParams.containsKey("isevent") && (Boolean)customParams.get("isevent");
        if (isevent) {
            mainType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
        } else {
            mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        }

        String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), mainType);
        // The cast assumes the formula object is a CRCondition, as the editor's formulas are
        // deserialized as such in afterBindData.
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();

            List<String> descs = new ArrayList();
            if (StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }

            if (StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }

            tranExpr = StringUtils.join(descs.toArray(),
                ResManager.loadKDString("且", "AiConditionEdit_3", "fi-ai-formplugin"));
        }

        return tranExpr;
    }

    /**
     * Does nothing unless the event comes from the search field and the full tree JSON is already
     * cached; it then replaces the tree with the filtered copy of the cached tree and adds the
     * matching reference-field node, expanded.
     */
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        String json = (String)this.getPageCache().get("treenodes");
        if (StringUtils.isEquals(SEARCHFIELD, search.getKey()) && StringUtils.isNotBlank(json)) {
            String searchText = evt.getText();
            TreeNode rootNode = (TreeNode)SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeView tree = this.getView().getControl("tv_fields");
            tree.deleteAllNodes();
            tree.addNode(BuildTree.searchTreeStillWithEntryNode(searchText, rootNode));
            TreeNode refFldNode = this.createRefFldNode(searchText);
            if (refFldNode != null) {
                tree.addNode(refFldNode);
                tree.expand(refFldNode.getId());
            }
        }
    }

    /**
     * 补充引用字段的树型节点
     * @param searchText  搜索的名字
     * @return  引用字段的树,可能是空
     */
    private TreeNode createRefFldNode(String searchText){
        return ExpressionViewUtil.createRefFldNode(this.getView(), searchText, this.getEntityType());
    }


    /**
     * Lazy loading: builds the single level below the expanded node with the same flags as
     * getTreeNode and appends it to the view.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView treeView = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();

        List<TreeNode> treeNodes =
            BuildTree.buildSimpleLevelTree(this.getEntityType(), FDATASCOPEDESC, ExpressionType.Condition,
                this.getBuildTreeParam(READ_CHILD), null, this.getBuildTreeParam(INCLUDE_ID), nodeId);
        treeView.addNodes(treeNodes);
    }

    /**
     * Runs its body only on the first selection of the expression page, guarded by a page-cache
     * flag written at the very end; if resetEntityType fails it returns before the flag is set, so
     * the next selection retries.
     */
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        if ("tabpageap_expression".equalsIgnoreCase(key)) {
            if (this.getPageCache().get("tabpageap_expression_inited") != null) {
                return;
            }
            MainEntityType srcMainET = this.getEntityType();
            if(this.getPageCache().get("treenodes") == null){
                // The full tree is built once, using the type resolved above, before the
                // first-level tree below is built for display.
                buildTreeNodes(srcMainET);
            }

            String conditonJson = (String)this.getView().getFormShowParameter().getCustomParam("formula");
            CRFormula formulaObj = this.deserialize(conditonJson);

            try {
                this.resetEntityType();
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
                return;
            }

            // Loads the expression, its translation and its description from the opener's formula
            // JSON.
            this.getModel().setValue("fexpression", formulaObj.getExpression());
            String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), srcMainET);
            this.getModel().setValue("ftranexpr", tranExpr);
            this.getModel().setValue("fdescription", formulaObj.getDescription());

            TreeNode treeNode = this.getTreeNode();
            TreeView treeView = (TreeView)this.getControl("tv_fields");
            treeView.addNode(treeNode);

            TreeNode refFldNode = this.createRefFldNode("");
            if (refFldNode != null) {
                treeView.addNode(refFldNode);
                treeView.expand(refFldNode.getId());
            }

            // The main root is expanded after the reference-field node is added, so both end up
            // open.
            treeView.expand(treeNode.getId());
            Boolean rootVisible = (Boolean)this.getView().getFormShowParameter().getCustomParam("treeViewRootVisible");
            if (rootVisible != null) {
                treeView.setRootVisible(rootVisible);
            }

            this.getPageCache().put("tabpageap_expression_inited", "true");
        }
    }

    /**
     * srcMainEntityType chooses the flags: expireDateSetHead gives no child levels and no ids,
     * dateHead gives no child levels but ids, dateBody gives both, and anything else gives child
     * levels without ids. Only the false flags are written, matching getBuildTreeParam's default
     * of true. The JSON is stored both in the show parameter, read by showFuncSetting and click,
     * and in the page cache, read by search.
     */
    private void buildTreeNodes(MainEntityType srcMainET) {
        String srcMainEntityType = (String)this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
        TreeNode rootNode = new TreeNode();
        if ("expireDateSetHead".equals(srcMainEntityType)) {
            this.getPageCache().put("readChild", FALSE);
            this.getPageCache().put("inCludeId", FALSE);
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, false, null, false);
        } else if ("dateHead".equals(srcMainEntityType)) {
            this.getPageCache().put("readChild", FALSE);
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, false, null, true);
        } else if ("dateBody".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, true, null, true);
        } else {
            this.getPageCache().put("inCludeId", FALSE);
            rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, true, null, false);
        }

        String jsonNode = SerializationUtils.toJsonString(rootNode);
        this.getView().getFormShowParameter().setCustomParam("treenodes", jsonNode);
        this.getPageCache().put("treenodes", jsonNode);
    }

    @Override
    protected void showFuncSetting() {//funcsXML只生成一次，缓存到页面缓存中
        String funcsXML = (String)this.getView().getFormShowParameter().getCustomParam("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            funcsXML = this.getPageCache().get("functiontypes");
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes  functionTypes = FunctionTypes.get();
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                this.getPageCache().put("functiontypes", funcsXML);
            }
        }
        String jsonNode = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (jsonNode == null) {
            buildTreeNodes(this.getEntityType());
            jsonNode = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        }
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnfunction");
        FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
    }
}
