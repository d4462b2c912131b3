/*
 * Backs a selectable list of condition value settings opened from an accounting rule page, with
 * toolbar buttons to reference, copy or create a setting and to close the list. Referencing first
 * asks FahAcctRuleUniversalCheckRefUtil whether the selected condition is already referenced. If
 * it is, a modal reference-detail form opens; if not, the condition's output rows are checked
 * against the target field passed in by the caller, and the list either returns the id or asks the
 * user to confirm. Every branch reads the caller's custom params from this view's show parameter
 * and forwards some of them to child forms. Close callbacks then pass a chosen condition id back
 * to the parent and close this list.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.condition.ref.FahCurrentEditFieldInfo;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.eventcenter.condition.FahConditionSettingListProvider;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalCheckRefUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * description: 条件取值配置列表插件
 *
 */
public class FahConditionSettingListPlugin extends AbstractListPlugin {

	/**
	 * The btn_ref and btn_copy keys also serve as callback ids for confirm boxes and child forms,
	 * so itemClick, confirmCallBack and closedCallBack all dispatch on the same strings.
	 */
	private static final String BTN_close = "btnclose";
	public static final String BTN_ref = "btn_ref";
	public static final String BTN_copy = "btn_copy";
	private static final String BTN_new = "btn_new";

	/**
	 * 注册工具栏按钮监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these four keys reach itemClick; a toolbar item missing from this array is never
		// dispatched.
		this.addItemClickListeners(new String[] { BTN_close, BTN_ref, BTN_copy, BTN_new });
	}

	/**
	 * 服务端构建列表数据源
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Rows come from FahConditionSettingListProvider instead of the default provider.
		args.setListDataProvider(new FahConditionSettingListProvider());
	}

	/**
	 * 工具栏按钮事件
	 */
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String ItemKey = e.getItemKey();
		switch (ItemKey) {
			case BTN_ref:
				doCheckRef();
				break;
			case BTN_copy:
				showCopyView();
				break;
			case BTN_new:
				showCreateView();
				break;
			case BTN_close:
				getView().close();
				break;
			default:
				break;
		}
	}

	/**
	 * Reference flow: an already referenced condition opens the detail form; otherwise
	 * returnRefData decides between returning the id and confirming. Throws from
	 * getSelectConditionId when no row is selected.
	 */
	protected void doCheckRef() {
		Long selectConditionId = this.getSelectConditionId();
		PairTuple<Boolean, String> refPair = checkAndGetReference(selectConditionId);
		// The key flags an existing reference and the value carries the reference info JSON that
		// is handed to the detail form.
		if (refPair.getKey()) {
			// 已存在引用，显示引用明细
			showReferenceForm(selectConditionId, refPair.getValue());
		} else {
			returnRefData(selectConditionId);
		}
	}

	protected void returnRefData(Long selectConditionId) {
		// Returns the id straight to the parent only when a matching output row exists or no
		// target field was given; otherwise the confirm box with callback id btn_ref ends in
		// confirmCallBack, which opens the condition in edit mode.
		if (checkTargetFieldExists(selectConditionId)) {
			// 目标字段相同，直接引用
			getView().returnDataToParent(selectConditionId);
			getView().close();
		} else {
			//目标字段不同，提示用户
			showConfirm(BTN_ref);
		}
	}

	/**
	 * Gathers the rule page id, usage code and the current edit field JSON from custom params,
	 * resolves the rule page view by its id and delegates the check to
	 * FahAcctRuleUniversalCheckRefUtil.
	 */
	protected PairTuple<Boolean, String> checkAndGetReference(Long selectConditionId) {
		//账务规则界面的页面标识
		String billAcctRulePageId = (String) this.getView().getFormShowParameter()
				.getCustomParam("DYN_PARAM_acctRulePageId");

		// 使用场景
		String usageCode = (String) this.getView().getFormShowParameter().getCustomParam("condition_usage");
		FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);

		// 当前规则界面
		IFormView currRulePageView = this.getView().getView(billAcctRulePageId);

		//当前正在编辑的字段信息
		String currentEditFieldInfoStr = (String) this.getView().getFormShowParameter()
				.getCustomParam("DYN_PARAM_CurrentEditFieldInfo");
		FahCurrentEditFieldInfo currentEditFieldInfo;
		// An absent or empty edit field JSON is passed on as null rather than parsed.
		if(StringUtils.isNotEmpty(currentEditFieldInfoStr)){
			currentEditFieldInfo = JSON.parseObject(currentEditFieldInfoStr, FahCurrentEditFieldInfo.class);
		} else {
			currentEditFieldInfo = null;
		}

		// 执行当前条件项引用判断
		return FahAcctRuleUniversalCheckRefUtil.checkAndGetReference(selectConditionId, currRulePageView, usageEnum, currentEditFieldInfo);
	}

	/**
	 * Forwards the caller's rule page id, edit field info and usage unchanged, so the detail form
	 * sees the same context this list got.
	 */
	protected void showReferenceForm(Long selectConditionId, String conditionRefInfoMapJsonStr) {
		//打开取值条件引用明细表单
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fah_condition_ref");
		showParameter.setResizable(true);
		// The id is passed as a string, unlike showEditOrView, which passes the raw pk.
		showParameter.setCustomParam("cacheKey_selectConditionId", String.valueOf(selectConditionId));

		//账务规则界面的页面标识
		showParameter.setCustomParam("DYN_PARAM_acctRulePageId",
				this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_acctRulePageId"));

		//当前正在编辑的字段信息
		showParameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo",
				this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));

		//使用场景
		showParameter.setCustomParam("condition_usage",
				this.getView().getFormShowParameter().getCustomParam("condition_usage"));

		//条件引用信息
		showParameter.setCustomParam("DYN_PARAM_conditionRefInfoMapJsonStr",
				conditionRefInfoMapJsonStr);

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The detail form closes back into closedCallBack with action id btn_ref, where its return
		// data selects between referencing and copying.
		showParameter.setCloseCallBack(new CloseCallBack(this, BTN_ref));
		this.getView().showForm(showParameter);
	}

	/**
	 * Reports whether any output row of the condition in t_fah_mulcondition_out has the same
	 * target field number and the same assist account type id as the caller asked for.
	 */
	protected boolean checkTargetFieldExists(Long selectConditionId) {
		//判断目标字段是否相同。 当前规则明细中没有选择目标字段，则不检查，允许被引用。
		FormShowParameter currViewParameter = this.getView().getFormShowParameter();
		Object targetFieldCodeObj = currViewParameter.getCustomParam("dyn_param_target_field");
		// No target field param means the check is skipped and the condition counts as matching.
		if (null == targetFieldCodeObj) {
			return true;
		}
		int targetFieldCode = ObjectConverterFactory.getInteger(targetFieldCodeObj);
		FahTargetFieldEnum targetFieldEnum = FahTargetFieldEnum.findByCode(targetFieldCode);
		if(null == targetFieldEnum) {
			// An unknown code is treated as a business error rather than as a mismatch.
			throw new KDBizException("not found FahTargetFieldEnum: " + targetFieldCode);
		}
		String targetFieldEnumNumber = targetFieldEnum.getNumber();
		// Passes 0 as the default, so a caller without an assist type id only matches rows whose
		// assist type also normalises to 0.
		Long targetFieldAssActId = ObjectConverterFactory.getLong(currViewParameter.getCustomParam("dyn_param_target_field_asst_id"), 0L);

		boolean exists = false;
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The condition id is bound as a parameter through SqlBuilder, not concatenated into the
		// SQL text.
		sqlBuilder.append("select foutputtargetfield, fasstacttypeid from t_fah_mulcondition_out where ");
		sqlBuilder.append(" fid = ? ", selectConditionId);
		try (DataSet dataSet = DB.queryDataSet("checkTargetFieldExists", FAHCommonConstant.FAH, sqlBuilder)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String outputTargetField = row.getString("foutputtargetfield");
				Long assActId = row.getLong("fasstacttypeid");
				// Normalised with the same 0 default as targetFieldAssActId, so both sides compare
				// as Long values.
				Long assActId2 = ObjectConverterFactory.getLong(assActId, 0L);

				// 输出目标字段及辅助账类型均相同
				if (Objects.equals(outputTargetField, targetFieldEnumNumber)
						&& Objects.equals(targetFieldAssActId, assActId2)) {
					exists = true;
					break;
				}
			}
		}
		// The try-with-resources closes the DataSet even when the loop breaks early.
		return exists;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/**
	 * 列表超链接点击事件
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		HyperLinkClickEvent hyperLinkClickEvent = e.getHyperLinkClickEvent();
		BillList list = (BillList) hyperLinkClickEvent.getSource();
		IListView view = (IListView) list.getView();
		String formId = view.getFormShowParameter().getFormId();
		// mode=f7的情况，点击值进入查看界面
		if ("fah_condition_f7".equals(formId)) {
			// Only in the f7 form is the default hyperlink action cancelled and replaced by a
			// read-only view of the focused row.
			e.setCancel(true);
			IListView listView = (IListView) this.getView();
			long pkid = (Long) listView.getFocusRowPkId();
			showEditOrView(pkid,OperationStatus.VIEW);
		}
	}

	/**
	 * 列表点新增，界面上点新增
	 */
	protected void showCreateView() {
		// Opens a blank condition setting in add mode, carrying the caller's usage and target
		// field params so the new condition starts in the same context.
		FormShowParameter currViewParameter = this.getView().getFormShowParameter();
		BillShowParameter billShowParameter = new BillShowParameter();
		//条件取值配置表单
		billShowParameter.setFormId("fah_condition_setting");
		//新增状态
		billShowParameter.setStatus(OperationStatus.ADDNEW);
		// The flag is a string, so whatever reads it must compare against "true" rather than a
		// Boolean.
		billShowParameter.setCustomParam("is_f7_click_new", "true");
		//dyn_param 动态入参
		billShowParameter.setCustomParam("dyn_param", currViewParameter.getCustomParam("dyn_param"));
		//条件使用场景
		billShowParameter.setCustomParam("condition_usage", currViewParameter.getCustomParam("condition_usage"));
		//目标字段Code
		billShowParameter.setCustomParam("dyn_param_target_field", currViewParameter.getCustomParam("dyn_param_target_field"));
		//目标字段辅助账类型 值
		billShowParameter.setCustomParam("dyn_param_target_field_asst_id", currViewParameter.getCustomParam("dyn_param_target_field_asst_id"));
		//编辑界面view显示类型,And show in modal dialog
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The child returns a condition id through closedCallBack under action id
		// fah_condition_setting.
		billShowParameter.setCloseCallBack(new CloseCallBack(this, "fah_condition_setting"));
		this.getView().showForm(billShowParameter);
	}


	/**
	 * 列表点复制，界面上点复制
	 */
	protected void showCopyView() {
		// Copying uses the same target field check as referencing; a mismatch asks for
		// confirmation and then copies anyway.
		long selectConditionId = this.getSelectConditionId();
		if (checkTargetFieldExists(selectConditionId)) {
			// 目标字段相同，直接复制
			showCopyView2(selectConditionId);
		} else {
			// 目标字段不同，提示用户
			showConfirm(BTN_copy);
		}
    }

	/**
	 * The parameter, not the constant of the same name, becomes the confirm callback id, so
	 * confirmCallBack learns whether a reference or a copy triggered the prompt.
	 */
	protected void showConfirm(String BTN_copy) {
		FormShowParameter currViewParameter = this.getView().getFormShowParameter();
		int targetFieldCode = ObjectConverterFactory.getInteger(currViewParameter.getCustomParam("dyn_param_target_field"));
		Long targetFieldAssActId = ObjectConverterFactory.getLong(currViewParameter.getCustomParam("dyn_param_target_field_asst_id"), 0L);
		FahTargetFieldEnum fieldEnum = FahTargetFieldEnum.findByCode(targetFieldCode);
		String targetFieldDisplayName = "";
		if (fieldEnum != null) {
			// For the two assist account type fields with a non-zero id, the display name becomes
			// "<field name>-<assist type name>", and the name is empty when the cached
			// bd_asstacttype record is missing.
			if ((fieldEnum == FahTargetFieldEnum.ASSTACCTTYPE || fieldEnum == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE) && targetFieldAssActId != 0L) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(targetFieldAssActId,"bd_asstacttype","id, name");
				String assActTypeName = (obj != null) ? obj.getString("name") : "";
				targetFieldDisplayName = fieldEnum.getName() + "-" + assActTypeName;
			} else {
				targetFieldDisplayName = fieldEnum.getName();
			}
		}
		// With MessageBoxOptions.OK the dialog offers only OK, so confirmCallBack acts on the
		// callback id without checking the result.
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_copy,this);
		getView().showConfirm(ResManager.loadKDString("您想引用的规则不包含“%s”字段，您可以在引用或复制后进行修改。",
				"FahConditionSettingListPlugin_2", "fi-ai-formplugin",
                new Object[] { targetFieldDisplayName }), MessageBoxOptions.OK,confirmCallBackListener);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		long selectConditionId = this.getSelectConditionId();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Re-reads the selected row, so the selection must still exist when the dialog closes.
		switch (callBackId) {
			case BTN_copy:
				showCopyView2(selectConditionId);
				break;
			case BTN_ref:
				// After a confirmed reference with a mismatched target field, the condition opens
				// for editing instead of being returned directly.
				showEditOrView(selectConditionId,OperationStatus.EDIT);
				break;
			default:
				break;
		}
	}


	/**
	 * Copies by loading the selected pk in ADDNEW status with the copy flags set; the caller's
	 * context params are forwarded as in showCreateView.
	 */
	protected void showCopyView2(long selectConditionId) {
		FormShowParameter currViewParameter = this.getView().getFormShowParameter();
		BillShowParameter billShowParameter = new BillShowParameter();
		//条件取值配置表单
		billShowParameter.setFormId("fah_condition_setting");
		billShowParameter.setPkId(selectConditionId);
		//新增状态
		billShowParameter.setStatus(OperationStatus.ADDNEW);
		billShowParameter.setCustomParam("is_f7_click_copy", "true");
		//dyn_param 动态入参
		billShowParameter.setCustomParam("dyn_param", currViewParameter.getCustomParam("dyn_param"));
		//条件使用场景
		billShowParameter.setCustomParam("condition_usage", currViewParameter.getCustomParam("condition_usage"));
		//目标字段Code
		billShowParameter.setCustomParam("dyn_param_target_field", currViewParameter.getCustomParam("dyn_param_target_field"));
		//目标字段辅助账类型 值
		billShowParameter.setCustomParam("dyn_param_target_field_asst_id", currViewParameter.getCustomParam("dyn_param_target_field_asst_id"));

		billShowParameter.setCustomParam("cacheKey_selectConditionId", String.valueOf(selectConditionId));
		// Both is_f7_click_copy and iscopy are set, alongside the string form of the source id.
		billShowParameter.setCustomParam("iscopy", "true");
		//编辑界面view显示类型,And show in modal dialog
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		billShowParameter.setCloseCallBack(new CloseCallBack(this, "fah_condition_setting"));
		this.getView().showForm(billShowParameter);

	}


	/**
	 * Opens the condition setting modally for the given pk in the given status, without forwarding
	 * any caller params.
	 */
	public void showEditOrView(long id, OperationStatus status) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("fah_condition_setting");
		billShowParameter.setStatus(status);
		//编辑界面view显示类型
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		billShowParameter.setPkId(id);
		billShowParameter.setCloseCallBack(new CloseCallBack(this, "fah_condition_setting"));
		this.getView().showForm(billShowParameter);
	}

	/**
	 * Returns the first selected condition id to the parent and closes this list.
	 */
	protected void returnData() {
		Long selectConditionId = this.getSelectConditionId();
		this.getView().returnDataToParent(selectConditionId);
		getView().close();
	}

	/**
	 * Takes only the first selected row; extra selections are ignored.
	 */
	protected long getSelectConditionId() {
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection collection = listView.getSelectedRows();
		// 选择一行
		if (collection.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择“条件取值配置”。",
					"FahConditionSettingListPlugin_1", "fi-ai-formplugin", new Object[0]));
		}
		// The primary key is converted through ObjectConverterFactory before being returned as a
		// primitive long.
		return ObjectConverterFactory.getLong(collection.get(0).getPrimaryKeyValue());
	}


	/**
	 * 子界面关闭回调，将所选条件返回给父页面
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The action id is the key given to the CloseCallBack that opened the child form.
		String actionId = e.getActionId();
		switch (actionId) {
			case "fah_condition_setting":
				Object returnData = e.getReturnData();
				if (returnData != null) {

					Long conditionId = ObjectConverterFactory.getLong(returnData);
					// A null or zero id means nothing was chosen, so the list stays open.
					if(null != conditionId && 0L != conditionId){
						getView().returnDataToParent(conditionId);
						getView().close();
					}
				}
				break;
			// Return data btn_ref reruns returnRefData on the current selection and btn_copy
			// restarts the copy flow with its own target field check; any other value does
			// nothing.
			case BTN_ref:
			case BTN_copy:
				Object returnData2 = e.getReturnData();
				if (BTN_ref.equals(returnData2)) {
					long selectConditionId = this.getSelectConditionId();
					this.returnRefData(selectConditionId);
				} else if (BTN_copy.equals(returnData2)) {
					this.showCopyView();
				}
				break;
			default:
		}
	}
}
