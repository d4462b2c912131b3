/*
 * Backs a formula-editor form. On creation it sets up the expression and fills a field tree and a
 * function tree. Every button click, tree-node click and search entry is then routed to
 * FahVlaCalFormulaUtil according to the control key. Each change to the expression property is
 * re-translated, and text returned from a child form opened under action id btnFunc is inserted
 * into that property. The OK button reads the expression back from the model as a
 * VchTplExpression, hands it to the parent and closes the form.
 */
package kd.fi.vla.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.constant.vla.FahVlaCalFormulaConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.formplugin.utils.FahFormulaEditHelper;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.formplugin.utils.FahVlaCalFormulaUtil;

/**
 * 分户账自定义公式表单插件
 */
public class FahVlaCalFormulaPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 页面上存在的key按钮注册点击事件
		this.addClickListeners("btnok", "btncancel");
		// Every operator, logic and relation button key is registered here, so click can dispatch
		// any key that containsBtn recognises; a key left out of this list never raises a click.
		final String[] allFormulaBtnKeys = FahVlaCalFormulaConstant.getAllFormulaBtnKeys();
		this.addClickListeners(allFormulaBtnKeys);

		// Both trees and both search boxes report to this plugin, which tells them apart by
		// control key in treeNodeClick, search and getSearchList.
		TreeView tvFlds = this.getView().getControl("tvfields");
		tvFlds.addTreeNodeClickListener(this);
		TreeView tvFuncs = this.getView().getControl("tvfunctions");
		tvFuncs.addTreeNodeClickListener(this);

		Search fldSearchAp = this.getView().getControl("fieldsearchap");
		fldSearchAp.addEnterListener(this);
		Search funcSearchAp = this.getView().getControl("funcsearchap");
		funcSearchAp.addEnterListener(this);
	}

	/**
	 * Walks stack frames 1 to 9 (fewer on a shorter stack), skipping frame 0, which is getStackTrace itself. If any frame's
	 * text begins with FilterGrid.getMainEntityType (indexOf == 0 is a starts-with test), the
	 * entity type is replaced with the one FahVlaCalFormulaUtil derives from this view. When
	 * called from anywhere else, the default type is kept.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// 获取调用堆栈
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// 判断是filtergrid-内置过滤字段打开的表单，那么就返回当前模型类型
		for (int i = 1; i < 10 && i < stackTrace.length; i++) {
			// 打开filtergrid-内置过滤字段的1层表单就包含getMainEntityType这个代码
			if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
				final MainEntityType newEntityType = FahVlaCalFormulaUtil.getCurrEntityType(this.getView());
				e.setNewEntityType(newEntityType);
				return;
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The expression is initialised first, then both trees are filled from
		// FahVlaCalFormulaUtil.
		FahVlaCalFormulaUtil.initExpr(this);
		// 构建字段树、函数树
		FahVlaCalFormulaUtil.buildFieldTree(this);
		FahVlaCalFormulaUtil.buildFunctionTree(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String key = e.getProperty().getName();
		// 如果是公式编辑器，那么就转换公式
		if ("expression".equals(key)) {
			// Only the expression property triggers translation; changes to any other property are
			// ignored here.
			FahVlaCalFormulaUtil.transExpr(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		// 点击确定按钮，返回数据到父页面
		if ("btnok".equals(key)) {
			// 从页面获取公式对象，以公式对象为参数关闭当前页面，返回数据到父页面
			final VchTplExpression expression = FahVlaCalFormulaUtil.getExpressionFromPage(this.getView().getModel());
			// The expression is read from the model at the moment OK is pressed, and
			// returnDataToParent is called before close so the parent receives it in its close
			// callback.
			this.getView().returnDataToParent(expression);
			this.getView().close();
		} else if (FahVlaCalFormulaConstant.containsBtn(key)) {
			// 点击了运算符号、逻辑符号、关系符号等按钮，需要在公式编辑器中插入对应的符号
			FahVlaCalFormulaUtil.clickExprButton(this, key);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		final Object returnData = closedCallBackEvent.getReturnData();
		// Only the child form opened under action id btnFunc is handled, and a blank return value
		// inserts nothing; otherwise the value is converted to a string and inserted into the
		// expression property.
		if ("btnFunc".equals(actionId) && StringUtils.isNotBlank(returnData)) {
			FahFormulaEditHelper.insertExpression(this.getView(), "btnFunc",
					"expression", ObjectConverterFactory.getString(returnData));
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		final TreeView tv = (TreeView) evt.getSource();
		String tvKey = tv.getKey();
		// 点击了字段树节点或函数树节点
		if ("tvfields".equals(tvKey)) {
			FahVlaCalFormulaUtil.clickFieldTreeNode(this, evt);
		} else if ("tvfunctions".equals(tvKey)) {
			FahVlaCalFormulaUtil.clickFunctionTreeNode(this, evt);
		}
	}

	@Override
	public void search(SearchEnterEvent e) {
		final String searchCtrKey = ((Search) e.getSource()).getKey();
		final String searchTxt = e.getText();
		// 判断是字段搜索框还是函数搜索框
		if ("fieldsearchap".equals(searchCtrKey)) {
			FahVlaCalFormulaUtil.searchFieldTree(this, searchTxt);
		} else if ("funcsearchap".equals(searchCtrKey)) {
			FahVlaCalFormulaUtil.searchFuncTree(this, searchTxt);
		}
	}

	/**
	 * Returns matches as a list of strings, whereas search acts on the trees through
	 * searchFieldTree and searchFuncTree; a source key other than the two search boxes leaves the
	 * result null.
	 */
	public List<String> getSearchList(SearchEnterEvent e) {
		final String searchCtrKey = ((Search) e.getSource()).getKey();
		final String searchTxt = e.getText();
		List<String> searchList = null;
		if ("fieldsearchap".equals(searchCtrKey)) {
			searchList = FahVlaCalFormulaUtil.searchFieldList(this, searchTxt);
		} else if ("funcsearchap".equals(searchCtrKey)) {
			searchList = FahVlaCalFormulaUtil.searchFuncList(this, searchTxt);
		}
		return searchList;
	}

}
