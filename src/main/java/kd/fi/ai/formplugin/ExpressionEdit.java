/*
 * Backs an expression editor in which the text in "fexpression" is built by clicking field-tree
 * nodes, operator buttons or the function dialog. Every change to that text is re-translated into
 * "ftranexpr". The caller's form parameters supply the starting expression JSON, an optional
 * ready-made field tree, the key used to resolve the entity, and display flags. The full field
 * tree is kept as JSON in the page cache under "treenodes". That cache is filled from the caller's
 * tree, by a synchronous build, or by a background task while a simplified, lazily expanded tree
 * is shown. Search rebuilds the visible tree only from that cache. OK validates the expression,
 * returns it to the parent, clears the cache and closes.
 */
package kd.fi.ai.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.FuncSettingHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.ExpressionViewUtil;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils;

/**
 * 凭证, 分录设置的模板表达式编辑页面
 */
public class ExpressionEdit extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener, IFahDynSetting
{
	public static final String FormId_Expression = "ai_expression";
	//参数名：表达式JSON对象
	public static final String CustParamKey_ExpressionJson = "expression";
	//参数名： 左侧字段树的节点JSON
	public static final String CustParamKey_TreeNodes = "treenodes";

	private static final String Key_FDescription = "fdescription";
	private static final String Key_FExpression = "fexpression";
	private static final String Key_FTranExpr = "ftranexpr";
	/**
	 * Holds the original expression JSON, because the control cannot hold a LocaleString;
	 * getExprObj reads it back so the expression's other settings survive editing.
	 */
	private static final String Key_FJson = "fjson";
	//按钮编码: 确定
	private static final String Key_btnOK = "btnok";
	//按钮编码: 取消
	private static final String Key_btnCancel = "btncancel";
	//按钮编码: 函数在线文档
	private static final String KEY_BTNFUNCONLINEDOC = "funconlinedoc";

	private static final String Key_TreeView = "tv_fields";

	/**
	 * The value of this parameter is the id getEntityType uses to find the entity; if it is blank,
	 * afterBindData builds no field tree.
	 */
	public static final String  BUILD="build";

	/*
	 * 控制参数：是否隐藏【整个表达式编辑】页面的操作按钮：true表示隐藏，其他表示显示
	 */
	public static final String IS_HIDE_OPERATION	= "isHideOperation";

	/*
	 * 控制参数：【整个表达式编辑】页面左侧字段树是否增加子表当前单据，和系统单据节点：true表示显示，false表示不显示
	 */
	public static final String ADD_SPECIAL_NODES	= "addSpecialNodes";

	/**
	 * 控制参数：要排除树结构的分录列表
	 */
	public static final String ENTRY_FILTER_SET		= "entryFilterSet";
	
	//button key
	public static final String Key_btnFunction = "btnfunction";

	public static final String CustParamKey_EntityNumber = "entitynumber";

	/**
	 * Function types arrive as XML under this key; when absent, showFuncSetting builds them and
	 * caches them in the page cache under the same key.
	 */
	public static final String CustParamKey_FunctionTypes = "functiontypes";
	
	@Override
	public void initialize()
	{
		super.initialize();
		this.addClickListeners(new String[]{Key_btnOK,Key_btnCancel});
		// All these keys go through click; btnfunction and the online-doc button have their own
		// branches, and the rest become operators in clickCompareButton.
		this.addClickListeners(new String[]{"btnadd","btnsubtraction","btnmultiplication"
				,"btndivison","btnequal","btnnotequal","btnlessthen","btnmorethen",
				"btnlessequal","btnmoreequal","btnand","btnor","btnleft","btnright","btnfunction",KEY_BTNFUNCONLINEDOC});
		final TreeView tv = (TreeView)this.getView().getControl(Key_TreeView);
		// The query listener supports lazy expansion of the simplified tree, and the click
		// listener appends the clicked field to the expression.
		tv.addTreeNodeQueryListener(this);
		tv.addTreeNodeClickListener(this);
		Search search = (Search)this.getView().getControl("searchfield");
		// The search box may be absent from the form, so its listener is attached only when the
		// control exists.
		if (search != null)
		{
			search.addEnterListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		super.afterCreateNewData(e);
		this.initView(this.getView(), "fs_button");
		String str = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_ExpressionJson);
		if (StringUtils.isNotBlank(str))
		{
			//表达式参数对象
			VchTplExpression exprObj = SerializationUtils.fromJsonString(str, VchTplExpression.class);
			String description = exprObj.getDescription().getLocaleValue();
			String expression = exprObj.getExpression();
			// A stored expression with no description gets one by translating the expression
			// against the current entity.
			if (StringUtils.isBlank(description))
			{
				description = BuildTree.tranExpression(expression, this.getEntityType());
			}
			this.getModel().setValue(Key_FDescription, description);
			// The same text goes into both the description and the translation field, so the
			// translation shows before any edit triggers propertyChanged.
			this.getModel().setValue(Key_FTranExpr, description);
			this.getModel().setValue(Key_FExpression, expression);

			//控件不支持LocaleString类型,换成json字符串
			this.getModel().setValue(Key_FJson, str);
		}
	}

	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		//隐藏操作按钮
		Boolean isHideOperation = (Boolean)this.getView().getFormShowParameter().getCustomParam(IS_HIDE_OPERATION);
		// Only an explicit TRUE hides the buttons; a missing parameter or any other value leaves
		// them visible.
		if (Boolean.TRUE.equals(isHideOperation)) {
			this.getView().setVisible(false, "fs_operation");
		}
		String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
		if (StringUtils.isBlank(id)) {
			return;
		}
		//用缓存的树节点，提高效率
		TreeNode rootNode = null;
		String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		if (StringUtils.isNotBlank(json))
		{
			rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
			// A caller-supplied tree is reused and cached so that search and propertyChanged need
			// no rebuild.
			this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
		} else {
			String srcMainEntityType = (String)this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
			MainEntityType eventEntity  = this.getEntityType();
			if("expressionForMatch".equals(srcMainEntityType)){
				//规则匹配
				rootNode = BuildTree.buildTree(eventEntity, "fexplanation",ExpressionType.DynamicText,false,null,false);
				this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
			}else {

				String entrySetStr = (String)this.getView().getFormShowParameter().getCustomParam(ENTRY_FILTER_SET);
				Set<String> entrySet = null;
				if (StringUtils.isNotEmptyEx(entrySetStr)){
					// The entry filter set arrives Base64-serialized; when absent it stays null
					// and is passed to the builders as null.
					entrySet = SerializationUtils.deSerializeFromBase64(entrySetStr);
				}

				// Special nodes are added unless the parameter is exactly FALSE, so a missing
				// parameter means true.
				boolean addSpecialNodes = !Boolean.FALSE.equals(this.getView().getFormShowParameter().getCustomParam(ADD_SPECIAL_NODES));

				// An effectively final copy is needed for use inside the lambda.
				Set<String> finalEntrySet = entrySet;
				// The full tree is built off the UI thread and stored under "treenodes". Until it
				// finishes, search finds no cached JSON and does nothing, and propertyChanged may
				// build and cache its own tree.
				ThreadPools.executeOnce("expressionEditGetTree", () -> {
					//加载表达式总树结构，线程池进行，不影响展示
					TreeNode buildTree = BuildTree.buildTree(this.getEntityType(), "fexplanation", ExpressionType.DynamicText, true, null, false, finalEntrySet);
					this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(buildTree));
				});

				// A simplified tree is shown right away; its deeper levels arrive through
				// queryTreeNodeChildren.
				rootNode = BuildTree.buildSimpleTree(eventEntity, "fexplanation", ExpressionType.DynamicText, true, null, false, entrySet, addSpecialNodes);


			}
		}
		TreeView tree = (TreeView)this.getView().getControl(Key_TreeView);

		tree.addNode(rootNode);
		// In the dyn_param mode a null root makes this add nothing; reference fields then come in
		// per entry during lazy expansion.
		TreeNode refFldNode = this.createRefFldNode(null, "");
		if (refFldNode != null)
		{
			tree.addNode(refFldNode);
			tree.expand(refFldNode.getId());
		}
		tree.expand(rootNode.getId());
	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		Control ctlSource = (Control)evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey()))
		{
			VchTplExpression exprObj = getExprObj();
			
			String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
			// The expression is checked against the caller's button key, entity number and cached
			// form value before anything is returned.
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(exprObj,
					currentFormId, entitynumber, cacheValue);
			if (returnData.isStatus()) {
				// On success the result is returned as JSON, and the cached tree is dropped so a
				// stale tree is not left in the page cache.
				this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				this.getPageCache().remove(CustParamKey_TreeNodes);
				this.getView().close();
			} else if (!returnData.isStatus() && StringUtils.isNotEmptyEx(returnData.getMessage())) {
				this.getView().showTipNotification(returnData.getMessage());
			}


		}
		else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey()))
		{
			this.getPageCache().remove(CustParamKey_TreeNodes);
			this.getView().close();
		}
		else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnFunction)) {
			// The dialog is opened with callback id btnfunction, which closedCallBack matches to
			// receive the chosen function.
			this.showFuncSetting();
			return;
		} else if (KEY_BTNFUNCONLINEDOC.equals(ctlSource.getKey())) {
			this.getView().openUrl(VoucherOnlineDocument.FUNCTION_UASAGE.getLink());
			return;
		}
		else
		{
			// Any other clicked key is treated as an operator button; unknown keys append nothing.
			this.clickCompareButton(ctlSource.getKey());
		}
	}
	
	public void treeNodeClick(TreeNodeEvent evt)
	{
		String expression = (String) this.getModel().getValue(Key_FExpression);
		// Braces are stripped and only the segment after the last '#' is kept. For example, node
		// id "{entry#amount}" appends "{amount}" to the current expression.
		String[] split = evt.getNodeId().toString().replace("{", "").replace("}", "").split("#");
		expression += "{" + split[split.length - 1]+"}";
		this.getModel().setValue(Key_FExpression, expression);
	}

	public void treeNodeDoubleClick(TreeNodeEvent e){
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the function dialog's callback is handled, and a blank return leaves the expression
		// unchanged.
		if(StringUtils.isEquals(closedCallBackEvent.getActionId(), Key_btnFunction))
		{
			if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
				return;
			}
			this.receiveFuncSetting((String) closedCallBackEvent.getReturnData());
		}
	}

	private VchTplExpression getExprObj() {
		String oldJson = (String)this.getModel().getValue(Key_FJson);
		VchTplExpression exprObj = null;
		// With no stored JSON, a new object is created and typed as a condition expression;
		// otherwise the stored JSON is deserialized so its other fields are kept.
		if (StringUtils.isBlank(oldJson))
		{
			exprObj = new VchTplExpression();
			//创建传过来的表达式创建默认都是条件表达式
			exprObj.setExprType(ExpressionType.Condition);
		}
		else
		{
			exprObj = SerializationUtils.fromJsonString(oldJson, VchTplExpression.class);
		}
		
		String expression = (String)this.getModel().getValue(Key_FExpression);
		exprObj.setExpression(expression);
		
		String tranExpr = (String)this.getModel().getValue(Key_FTranExpr);
		exprObj.setExprTran(tranExpr);
		// The description is rebuilt from the translation text in the current language, replacing
		// whatever description the stored JSON held.
		exprObj.setDescription(new LocaleString(Lang.get().toString(), tranExpr));
		
		return exprObj;
	}
	
	private void clickCompareButton(String compareKey) {
		String compareValue = "";
		// Operators are appended with no spacing. For example, "{a}" followed by btnmoreequal and
		// btnright gives "{a}>=)".
		switch (compareKey) {
		case "btnadd":
			compareValue = "+";
			break;
		case "btnsubtraction":
			compareValue = "-";
			break;
		case "btnmultiplication":
			compareValue = "*";
			break;
		case "btndivison":
			compareValue = "/";
			break;
		case "btnequal":
			compareValue = "==";
			break;
		case "btnnotequal":
			compareValue = "<>";
			break;
		case "btnlessthen":
			compareValue = "<";
			break;
		case "btnmorethen":
			compareValue = ">";
			break;
		case "btnlessequal":
			compareValue = "<=";
			break;
		case "btnmoreequal":
			compareValue = ">=";
			break;
		case "btnand":
			compareValue = "and";
			break;
		case "btnor":
			compareValue = "or";
			break;
		case "btnleft":
			compareValue = "(";
			break;
		case "btnright":
			compareValue = ")";
			break;
		}
		// A blank value means the key matched no case, so the expression is not touched.
		if (!StringUtils.isBlank(compareValue)) {
			String expression = (String) this.getModel().getValue(Key_FExpression);
			expression = expression + compareValue;
			this.getModel().setValue(Key_FExpression, expression);
		}
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		// Reacting only to the expression field keeps the write to the translation field from
		// re-entering this branch.
		if (e.getProperty().getName().equalsIgnoreCase(Key_FExpression))
		{
			//表达式变化时更新翻译文本
			String expression = (String)this.getModel().getValue(Key_FExpression);
			String tranExpr ="";
			try
			{
				String json = (String)this.getPageCache().get(CustParamKey_TreeNodes);
				MainEntityType etp = this.getEntityType();
				// If the background build has not yet cached a tree, one is built here with the
				// fourth argument false and cached, so later searches have a tree.
				if (null == json)
				{
					TreeNode buildTree = BuildTree.buildTree(etp, "fexplanation", ExpressionType.DynamicText, false,null,false);
					json = SerializationUtils.toJsonString(buildTree);
					this.getPageCache().put(CustParamKey_TreeNodes, json);
				}
				tranExpr = BuildTree.tranExpression(expression, etp);
			}
			catch(FormulaException exp)
			{
				// A formula error's message becomes the translation text, so the user sees the
				// parse problem in place of a translation.
				tranExpr = exp.getMessage();
			}
			catch(Throwable exp)
			{
				// Any other failure falls back to a fixed localized message rather than
				// propagating.
				tranExpr = ResManager.loadKDString("表达式语法解析出错，自动翻译失败。", "ExpressionEdit_0", "fi-ai-formplugin", new Object[0]);
			}
			this.getModel().setValue(Key_FTranExpr, tranExpr);
		}
	}

	private void showFuncSetting() {
		// Function types are looked up in this order: the caller's parameter, then the page cache,
		// then FunctionTypes.get() serialized and cached.
		String funcsXML = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_FunctionTypes);
		if (StringUtils.isBlank(funcsXML)) {
			funcsXML = this.getPageCache().get(CustParamKey_FunctionTypes);
			if (StringUtils.isBlank(funcsXML)) {
				FunctionTypes functionTypes = FunctionTypes.get();
				funcsXML = FunctionTypes.serializeToXML(functionTypes);
				this.getPageCache().put(CustParamKey_FunctionTypes, funcsXML);
			}
		}
		//用缓存的树节点，提高效率
		String jsonNode = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		if (StringUtils.isBlank(jsonNode)) {
			//如果方法调用时没传FieldTree, 就要自己生成.
			TreeNode rootNode = BuildTree.buildTree(this.getEntityType(), "fexplanation", ExpressionType.Formula,true,null,false);
			jsonNode = SerializationUtils.toJsonString(rootNode);
		}
		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
		CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
		FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
	}

	/**
	 * 接收function参数
	 */
	private void receiveFuncSetting(String funcSetting) {
		// The returned setting is wrapped in braces and inserted into the expression field through
		// FormulaEditHelper.
		FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_FExpression, "{" + funcSetting + "}");
	}

	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		String json = (String) this.getPageCache().get(CustParamKey_TreeNodes);
		// Search depends on the cached full tree; with no cache, as while the background build
		// runs, the visible tree is left unchanged.
		if (StringUtils.isEquals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {
			String searchText = evt.getText();
			TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
			TreeView tree = (TreeView) this.getView().getControl(Key_TreeView);
			// The tree is cleared and replaced by the filtered copy of the cached tree, with entry
			// nodes kept.
			tree.deleteAllNodes();
			TreeNode searchRootNode = BuildTree.searchTreeStillWithEntryNode(searchText, rootNode);
			// In the dyn_param mode reference fields are attached under each entry of the filtered
			// root and null is returned; otherwise a separate node is added and expanded.
			TreeNode refFldNode = this.createRefFldNode(searchRootNode, searchText);
			tree.addNode(searchRootNode);
			if (refFldNode != null) {
				tree.addNode(refFldNode);
				tree.expand(refFldNode.getId());
			}
		}
	}

	public void queryTreeNodeChildren(TreeNodeEvent evt)
	{
		//1、query tree children
		TreeView treeView = (TreeView) evt.getSource();
		String nodeId = (String)evt.getNodeId();
		// The clicked node's id is used as the entry number, and only that one level of children
		// is built, with the entry filter set of the shown tree.
		String entrySetStr = (String)this.getView().getFormShowParameter().getCustomParam(ENTRY_FILTER_SET);
		Set<String> entrySet = null;
		if (StringUtils.isNotEmptyEx(entrySetStr)){
			entrySet = SerializationUtils.deSerializeFromBase64(entrySetStr);
		}
		List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(this.getEntityType(),"fexplanation",ExpressionType.DynamicText,true,null,false,entrySet,nodeId);
		List<TreeNode> refFldNodes = this.getRefFldNodesForCurrentEntry(nodeId, "");
		// Reference-field nodes for the same entry follow the field nodes; the list is empty when
		// no dyn_param was passed.
		treeNodes.addAll(refFldNodes);
		treeView.addNodes(treeNodes);
	}

	/**
	 * 获取当前事件实体
	 *
	 * @return
	 */
	private MainEntityType getEntityType() {
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent=(String) this.getView().getFormShowParameter().getCustomParam("event");
		Boolean isUseCustomerPlugin = (Boolean) this.getView().getFormShowParameter().getCustomParam("use_customer_plugin");
		// When use_customer_plugin is TRUE, the build id is resolved through
		// FahQueryEntitySrcType; otherwise through BuildTree with the "event" parameter.
		if (Boolean.TRUE.equals(isUseCustomerPlugin))
		{
			return FahQueryEntitySrcType.getMainEntityType(id);
		}
		return BuildTree.getMainType(isEvent,id);
	}

	/**
	 * 创建参照字段的选择下拉框
	 */
	private TreeNode createRefFldNode(TreeNode rootNode, String searchText)
	{
		TreeNode node = null;
		// The dyn_param mode puts reference fields inside the given tree; the other mode returns a
		// standalone node for the caller to add.
		if (this.isFah())
			this.appendRefFldNodesToTree(rootNode, searchText);
		else
			node = ExpressionViewUtil.createRefFldNode(this.getView(), searchText, this.getEntityType());
		return node;
	}

	/**
	 * 将参照字段节点添加到对应父分录下面
	 * @param rootNode
	 */
	private void appendRefFldNodesToTree(TreeNode rootNode, String searchText) {
		// With no root, or a root without children, nothing is appended.
		if (rootNode == null || rootNode.getChildren() == null)
			return;

		for (TreeNode entryNode : rootNode.getChildren()) {
			// Each child of the root is treated as an entry, and its id is used as the entry
			// number.
			String entryId = (String)entryNode.getId();
			List<TreeNode> refNodes = this.getRefFldNodesForCurrentEntry(entryId, searchText);
			if (!CollectionUtils.isEmpty(refNodes)) {
				entryNode.addChildren(refNodes);
			}
		}
	}

	/**
	 * 只获取当前分录下的参照字段
	 * @param entryNumber
	 * @return
	 */
	private List<TreeNode> getRefFldNodesForCurrentEntry(String entryNumber, String searchText) {
		String refFldParam = (String)this.getView().getFormShowParameter().getCustomParam("dyn_param");
		if (StringUtils.isNotBlank(refFldParam))
		{
			// dyn_param is a JSON map from which the source bill type and source bill entry are
			// read.
			final Map<String, String> param = SerializationUtils.fromJsonString(refFldParam, Map.class);
			String srcBillType = param.get("RefField_srcBillType");
			String srcBillEntry = param.get("RefField_srcBillEntry");
			return TreeBuildUtils.getRefFldNodesForEntryByExpr(srcBillType, srcBillEntry, entryNumber, entryNumber, searchText);
		}
		return Collections.emptyList();
	}

	private boolean isFah() {
		// The presence of dyn_param is what selects the reference-field behaviour in
		// createRefFldNode.
		return StringUtils.isNotBlank((CharSequence) this.getView().getFormShowParameter().getCustomParam("dyn_param"));
	}

	@Override
	public String checkSetting() {
		// 不做检查
		return null;
	}
}
