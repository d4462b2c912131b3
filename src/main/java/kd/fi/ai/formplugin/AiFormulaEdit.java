/*
 * Drives a formula-editing dialog. It reads a serialized CRFormula from the "formula" custom
 * parameter and fills the expression, description and translation fields. It builds a field tree
 * on "tv_fields" whose shape depends on the "srcMainEntityType" parameter, and keeps the full tree
 * as JSON in the page cache under "treenodes". That entry is sometimes written by a background
 * task while a simple tree is shown and children load on demand. Tree clicks insert expressions,
 * search filters the cached tree, and OK validates the formula and returns a VchReturnData JSON to
 * the parent.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.FuncSettingHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.ExpressionViewUtil;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.formplugin.eventcenter.FahDvfRefExprEdit;
import kd.fi.v2.fah.utils.StringUtils;

public class AiFormulaEdit extends FormulaEdit implements TreeNodeQueryListener, SearchEnterListener, IFahDynSetting {

	/**
	 * Custom parameter holding the id used to resolve the entity type; when blank, afterBindData
	 * builds no tree at all.
	 */
	private static final String BUILD = "build";
	/**
	 * Page-cache keys for the two tree-building flags; storing "false" turns a flag off, and
	 * getBuildTreeParam treats any other value, including absence, as true.
	 */
	private static final String READ_CHILD = "readChild";
	private static final String INCLUDE_ID = "inCludeId";
	private static final String FALSE = "false";
	private static final String EXPRESSION = "expression";
	private static final String KEY_BTNFUNCONLINEDOC = "funconlinedoc"; // 函数用法文档

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Needed so that click receives the online-document button; the other buttons are handled
		// through the inherited registration.
		this.addClickListeners(new String[] { KEY_BTNFUNCONLINEDOC });
	}

	@Override
	public void initialize() {
		super.initialize();
		// The query listener makes queryTreeNodeChildren run when a lazily loaded node is
		// expanded; the search box is optional, hence the null check.
		TreeView tv = this.getView().getControl("tv_fields");
		tv.addTreeNodeQueryListener(this);

		Search search = this.getView().getControl("searchfield");
		if (search != null) {
			search.addEnterListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initView(getView(), "operatepanel");
		// With no formula parameter the three fields stay empty; otherwise the translation is
		// computed from the entity resolved by getEntityType.
		String str = (String) this.getView().getFormShowParameter().getCustomParam("formula");
		if (StringUtils.isNotBlank(str)) {

			CRFormula crformula = SerializationUtils.fromJsonString(str, CRFormula.class);
			// 设置表达式
			String expression = crformula.getExpression();
			this.getView().getModel().setValue("fexpression", expression);
			// 返回描述及WYSIWYG字符串
			String exprTran = BuildTree.tranExpression(expression, getEntityType());
			this.getView().getModel().setValue("fdescription", crformula.getDescription());

			this.getView().getModel().setValue("ftranexpr", exprTran);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		if (StringUtils.isBlank(id)) {
			return;
		}
		MainEntityType srcMainET = getEntityType();

		String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
		TreeNode rootNode = new TreeNode();
		// Each branch picks a tree shape: the date branches filter by DateTimeProp, and the rate
		// and formula-form branches filter by DecimalProp. "dateHead" alone can add extended
		// fields, decoded from a Base64-serialized set that stays null when blank.
		if ("dateHead".equals(srcMainEntityType)) {
			String extendedFields = (String) this.getView().getFormShowParameter().getCustomParam("extendedFields");
			Set<String> extendedFieldSet = null;
			if (StringUtils.isNotBlank(extendedFields)) {
				extendedFieldSet = SerializationUtils.deSerializeFromBase64(extendedFields);
			}
			rootNode = BuildTree.buildTreeWithExt(srcMainET, EXPRESSION, ExpressionType.Formula, false,
					DateTimeProp.class, true, extendedFieldSet);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		} else if ("dateBody".equals(srcMainEntityType)) {
			rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, DateTimeProp.class,
					true);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		} else if ("VchTemplateRateEdit".equals(srcMainEntityType)) {
			rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, DecimalProp.class,
					false);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		} else if ("VchCreatorEdit".equals(srcMainEntityType)) {
			// The flag must be cached before getTreeNode runs, because getTreeNode and later
			// propertyChanged and queryTreeNodeChildren all read it back from the page cache.
			this.getPageCache().put(READ_CHILD, FALSE);
			rootNode = getTreeNode(srcMainET);
		} else if ("VchReCommonFieldPlugin".equals(srcMainEntityType)) {
			this.getPageCache().put(READ_CHILD, FALSE);
			this.getPageCache().put(INCLUDE_ID, FALSE);
			rootNode = getTreeNode(srcMainET);
		} else if ("formulaForm".equals(srcMainEntityType)) {
			rootNode = BuildTree.buildTree(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class,
					false);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		} else if ("AiStandardeventEdit".equals(srcMainEntityType)) {
			rootNode = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, null, true, false);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		} else if (FahDvfRefExprEdit.class.getSimpleName().equals(srcMainEntityType)) {
			String entrySetStr = (String) this.getView().getFormShowParameter().getCustomParam("entryFilterSet");
			Set<String> entrySet = null;
			if (StringUtils.isNotEmptyEx(entrySetStr)) {
				entrySet = SerializationUtils.deSerializeFromBase64(entrySetStr);
			}
			Set<String> finalEntrySet = entrySet;
			// Nodes loaded on demand leave out the id fields as well.
			this.getPageCache().put(INCLUDE_ID, FALSE);
			// The full tree is built in the background and cached, while the simple tree below is
			// shown at once; until the task stores it, "treenodes" is absent.
			ThreadPools.executeOnce("expressionEditGetTree", () -> {
				TreeNode buildTree = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, null,
						false, finalEntrySet);
				this.getPageCache().put("treenodes", SerializationUtils.toJsonString(buildTree));
			});
			rootNode = BuildTree.buildSimpleTree(srcMainET, EXPRESSION, ExpressionType.Formula, true, null, false,
					entrySet, false);
			Object isSystem = this.getView().getFormShowParameter().getCustomParam("issystem");
			// Only a Boolean true disables the content panel and OK button; any other type or a
			// missing value leaves them enabled.
			if (isSystem instanceof Boolean && (Boolean) isSystem) {
				this.getView().setEnable(false, new String[]{"contentpanel", "btnok"});
			}
		} else {
			// With nothing cached, both flags default to true here.
			rootNode = getTreeNode(srcMainET);
		}
		TreeView tree = getView().getControl("tv_fields");
		tree.addNode(rootNode);
		// Built with empty search text; a null result simply adds no reference node.
		TreeNode refFldNode = this.createRefFldNode("");
		if (refFldNode != null) {
			tree.addNode(refFldNode);
			tree.expand(refFldNode.getId());
		}
		tree.expand(rootNode.getId());
	}

	private MainEntityType getEntityType() {
		// The entity type is recomputed from the form parameters on every call rather than stored.
		// "use_customer_plugin" must be exactly Boolean true to choose FahQueryEntitySrcType.
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);

		String isEvent = (String) this.getView().getFormShowParameter().getCustomParam("event");
		Boolean isUseCustomerPlugin = (Boolean) this.getView().getFormShowParameter().getCustomParam("use_customer_plugin");
		if (Boolean.TRUE.equals(isUseCustomerPlugin)) {
			return FahQueryEntitySrcType.getMainEntityType(id);
		} else {
			return BuildTree.getMainType(isEvent, id);
		}

	}

	private TreeNode getTreeNode(MainEntityType srcMainET) {
		//树形信息懒加载：先返回简单树，完整树在异步任务中构建并放入缓存
		boolean inCludeId = getBuildTreeParam(INCLUDE_ID);
		boolean readChild = getBuildTreeParam(READ_CHILD);
		ThreadPools.executeOnce("aiFormulaEditGetTree", () -> {
			TreeNode buildTree = BuildTree.buildTree(getEntityType(), EXPRESSION, ExpressionType.Formula, readChild, null, inCludeId);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(buildTree));
		});
		TreeNode rootNode = BuildTree.buildSimpleTree(srcMainET, EXPRESSION, ExpressionType.Formula, readChild, null, inCludeId);
		return rootNode;
	}

	/**
	 * Example: a cached "false" gives false, while an absent entry, an empty value or "true" give
	 * true.
	 */
	private boolean getBuildTreeParam(String param) {
		String value = this.getPageCache().get(param);
		if (StringUtils.isEmptyEx(value)) {
			return true;
		}
		return !FALSE.equals(value);
	}

	@Override
	public void click(EventObject evt) {

		try {
			Control ctlSource = (Control) evt.getSource();
			if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
				String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
				// On OK the original formula parameter is deserialized again and then updated from
				// the form before validation.
				CRFormula formulaObj = deserialize(conditonJson);
				getFormulaObj(formulaObj);

				// 添加描述
				String desc = (String) this.getModel().getValue("fdescription");
				// The description is stored under the current language's key only; other languages
				// in the description stay as they were.
				formulaObj.getDescription().setItem(Lang.get().toString(), desc);
				try {
					// A syntax check is run by extracting variables, skipped for a blank
					// expression or the "@autoCal" marker, compared case-insensitively.
					if (StringUtils.isNotBlank(formulaObj.getExpression())
							&& !"@autoCal".equalsIgnoreCase(formulaObj.getExpression())) {
						FormulaEngine.extractVariables(formulaObj.getExpression());
					}
					// A translation already in the field is kept; only a blank one is recomputed.
					if (StringUtils.isBlank(this.getModel().getValue("ftranexpr"))) {
						String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), getEntityType());
						formulaObj.setExprTran(tranExpr);
					} else {
						formulaObj.setExprTran((String) this.getModel().getValue("ftranexpr"));
					}
				} catch (FormulaException exp) {
					getView().showErrorNotification(String.format(
							ResManager.loadKDString("表达式有语法错误：“%s”。", "AiFormulaEdit_0", "fi-ai-formplugin", new Object[0]),
							exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
					return;
				} catch (Throwable exp) {
					getView().showErrorNotification(String.format(
							ResManager.loadKDString("表达式有语法错误：“%s”。", "AiFormulaEdit_0", "fi-ai-formplugin", new Object[0]),
							exp.getMessage()));
					return;
				}

				String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
				VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId,
						entitynumber, cacheValue);

				// On success the cached tree is dropped before closing. A failed result with an
				// empty message shows nothing, and the dialog stays open.
				if (returnData.isStatus()) {
					this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getPageCache().remove("treenodes");
					this.getView().close();
				} else if (!returnData.isStatus() && StringUtils.isNotEmptyEx(returnData.getMessage())) {
					this.getView().showTipNotification(returnData.getMessage());
				}
			} else if (KEY_BTNFUNCONLINEDOC.equals(ctlSource.getKey())) {
				this.getView().openUrl(VoucherOnlineDocument.FUNCTION_UASAGE.getLink());
			} else if ("btnfunction".equals(ctlSource.getKey())) {
				// The cached tree JSON is copied into the show parameter because showFuncSetting
				// reads it from there; it may be null if the background build has not finished.
				this.getView().getFormShowParameter().setCustomParam("treenodes",
						this.getPageCache().get("treenodes"));
				showFuncSetting();
			} else {
				this.getView().getFormShowParameter().setCustomParam("treenodes",
						this.getPageCache().get("treenodes"));
				super.click(evt);
			}

			return;
		} catch (Throwable e) {
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	private void showFuncSetting() {
		// Function types come first from the show parameter, then from the page cache, and
		// otherwise are serialized from FunctionTypes.get() and cached so later opens reuse the
		// XML.
		String funcsXML = (String) this.getView().getFormShowParameter().getCustomParam("functiontypes");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(funcsXML)) {
			funcsXML = this.getPageCache().get("functiontypes");
			if (kd.bos.dataentity.utils.StringUtils.isBlank(funcsXML)) {
				FunctionTypes functionTypes = FunctionTypes.get();
				funcsXML = FunctionTypes.serializeToXML(functionTypes);
				this.getPageCache().put("functiontypes", funcsXML);
			}
		}
		String jsonNode = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
		String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");

		// The "btnfunction" key identifies this dialog's result when the function-setting form
		// closes.
		CloseCallBack closeCallBack = new CloseCallBack(this, "btnfunction");
		FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, getView(), closeCallBack);
	}

	@Override
	public String checkSetting() {
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {

			String expression = (String) this.getModel().getValue("fexpression");
			//判断公式是否为空
			if (StringUtils.isBlank(expression)) {
				getModel().setValue("ftranexpr", "");
				//清空公式描述
				getModel().setValue("fdescription", "");
				return;
			}
			String tranExpr = "";
			try {
				String json = this.getPageCache().get("treenodes");
				MainEntityType etp = this.getEntityType();
				// If the background task has not cached the tree yet, it is built synchronously
				// here with the arguments the background task of the opening branch uses (the
				// entry filter set for the reference-expression branch, the cached flags
				// otherwise) so later search and function dialogs have it.
				if (null == json) {
					TreeNode buildTree;
					String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
					if (FahDvfRefExprEdit.class.getSimpleName().equals(srcMainEntityType)) {
						String entrySetStr = (String) this.getView().getFormShowParameter().getCustomParam("entryFilterSet");
						Set<String> entrySet = null;
						if (StringUtils.isNotEmptyEx(entrySetStr)) {
							entrySet = SerializationUtils.deSerializeFromBase64(entrySetStr);
						}
						buildTree = BuildTree.buildTree(etp, EXPRESSION, ExpressionType.Formula, true, null,
								false, entrySet);
					} else {
						buildTree = BuildTree.buildTree(etp, EXPRESSION, ExpressionType.Formula,
								getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID));
					}
					json = SerializationUtils.toJsonString(buildTree);
					this.getPageCache().put("treenodes", json);
				}
				tranExpr = BuildTree.tranExpression(expression, etp);

			} catch (FormulaException exp) {
				tranExpr = exp.getMessage();
			} catch (Throwable exp) {
				tranExpr = ResManager.loadKDString("表达式语法解析出错，自动翻译失败。", "AiFormulaEdit_2", "fi-ai-formplugin",
						new Object[0]);

			}
			this.getModel().setValue("ftranexpr", tranExpr);

		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeID = e.getNodeId().toString();
		// Braces are removed and the last "#" segment is inserted. For example, "{a#b.c}" becomes
		// "b.c", and an id without "#" is inserted whole.
		String[] split = nodeID.replace("{", "").replace("}", "").split("#");
		String expression = split[split.length-1];
		FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", expression);
	}

	@Override
	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		String json = this.getPageCache().get("treenodes");
		// Search works only on the cached full tree, so it does nothing until "treenodes" has been
		// stored.
		if (StringUtils.isEquals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {
			String searchText = evt.getText();
			TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
			TreeView tree = this.getView().getControl("tv_fields");
			// All nodes, including lazily loaded ones, are replaced with the filtered tree. The
			// reference-field node is filtered by the same text.
			tree.deleteAllNodes();
			tree.addNode(BuildTree.searchTreeStillWithEntryNode(searchText, rootNode));
			TreeNode refFldNode = this.createRefFldNode(searchText);
			if (refFldNode != null) {
				tree.addNode(refFldNode);
				tree.expand(refFldNode.getId());
			}
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		TreeView treeView = (TreeView) e.getSource();
		String nodeId = (String) e.getNodeId();
		// The entry filter set, passed only for the reference-expression branch, applies as in the
		// shown tree.
		String entrySetStr = (String) this.getView().getFormShowParameter().getCustomParam("entryFilterSet");
		Set<String> entrySet = null;
		if (StringUtils.isNotEmptyEx(entrySetStr)) {
			entrySet = SerializationUtils.deSerializeFromBase64(entrySetStr);
		}
		//按需加载该节点的下一级子节点
		List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(getEntityType(), EXPRESSION, ExpressionType.Formula, getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID), entrySet, nodeId);
		treeView.addNodes(treeNodes);
	}

	private TreeNode createRefFldNode(String searchText) {
		// Resolves the entity type afresh on each call, as getEntityType does.
		return ExpressionViewUtil.createRefFldNode(getView(), searchText, getEntityType());
	}



}
