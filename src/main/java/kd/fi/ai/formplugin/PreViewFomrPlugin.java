/*
 * Previews a general-ledger voucher built from a serialized GLVoucher passed in the form's custom
 * parameter "voucher", and lets the user regenerate it. While the entity type is built, the two
 * common-assist entry columns are retargeted to the book's assist items. On new data, accounts are
 * swapped for their current version, header fields and entry rows are filled, columns are shown or
 * hidden and assist values are set. Save dispatches a realtime background job; its close callback
 * resolves the created voucher ids through the tracker and opens them, or shows a tip or error.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.SetExpandFieldValueUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

/**
 * 凭证预览界面插件
 * 
 **/
public class PreViewFomrPlugin extends AbstractFormPlugin {
	/**
	 * Custom parameter key holding the source bill's entity name; closedCallBack reads it to
	 * filter tracker rows, and showGenVchTip reads the same key through the literal "entityname".
	 */
	public static final String PARAM_ENTITYNAME="entityname";

	/**
	 * 注册界面事件监听器
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration the save button's clicks would never reach click(), so no
		// generation job could be started.
		this.addClickListeners(new String[] { "save" });// 注册监听事件
	}
	
	/**
	 * 根据凭证模板单据的账簿编码修改单据分录头信息
	 * @param bookId 模板单据的账簿编码
	 * @param originalEntityType  单据元数据类型
	 */
	private void preGetComAssistInfo( Long bookId,MainEntityType originalEntityType) {
		// 获取账簿设置的辅助核算项
		List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssistByBookId(bookId);
		// When the book defines no assist items, both assist columns are disabled and hidden
		// together.
		if (comAssist.isEmpty()) {
			// 辅助项为空，隐藏所有核算项
			this.getView().setEnable(Boolean.valueOf(false), new String[] {"comassist1"});
			this.getView().setEnable(Boolean.valueOf(false), new String[] {"comassist2"});
			this.getView().setVisible(false, new String[] {"comassist1"});
			this.getView().setVisible(false, new String[] {"comassist2"});
		} else {
			// 获取分录实体
			EntryProp entryProp = (EntryProp) originalEntityType.getProperty("entries");
			DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
			// Starts with both column keys; each configured item removes its own, and whatever
			// remains is hidden afterwards. For example, a book with only a seq 1 item leaves
			// "comassist2" here, and that column is hidden.
			Set<String> propVisable = new HashSet<>(2);
			propVisable.add("comassist1");
			propVisable.add("comassist2");
			for (CommonAssistItem cai : comAssist) {
				int seq = cai.getSeq();
				// Only seq 1 and 2 have matching columns, so items with a higher seq never appear
				// in the preview.
				if (seq > 2) {
					continue;
				}
				String key = "comassist" + seq;
				propVisable.remove(key);
				BasedataEdit basedata = (BasedataEdit) getView().getControl(key);
				// 设置控件标题为辅助项目名称
				basedata.setCaption(new LocaleString(cai.getComassistname()));
				// 获取核算值(可能是基础资料，也可能是核算项目)
				String billentityName = cai.getValuesource().toString();
				// When the value source type is "2", the column is bound to the assistant-data
				// detail entity instead of the item's value source.
				if (cai.getValuesourcetype().equals("2")) {
					// 核算项目
					billentityName = "bos_assistantdata_detail";
				}
				// The entry item type of the original entity type is changed in place, so the
				// basedata column must be retargeted here, before the model is built from that
				// type.
				BasedataProp property = (BasedataProp) entryType.getProperty(key);
				// 设置列表控件基础资料标识
				property.setBaseEntityId(billentityName);
				// 设置列表控件数据类型
				property.setComplexType(EntityMetadataCache.getDataEntityType(billentityName));
				// 设置列表标题
				property.setDisplayName(new LocaleString(cai.getComassistname()));
			}
			if (propVisable.size() > 0) {
				for (String prop : propVisable) {
					this.getView().setEnable(Boolean.valueOf(false), new String[] { prop });
					this.getView().setVisible(false, new String[] { prop });
				}
			}
		}
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The voucher is parsed from JSON here and again in afterCreateNewData, so the two events
		// work on separate GLVoucher objects.
		GLVoucher voucher = SerializationUtils.fromJsonString(customParams.get("voucher") + "", GLVoucher.class);
		MainEntityType originalEntityType = e.getOriginalEntityType();
		// 根据凭证模板单据的账簿编码修改单据分录头信息
		this.preGetComAssistInfo(voucher.getBookId(), originalEntityType);
		// Called after the entry property metadata was altered above.
		this.getModel().updateCache();
	}
	
	/**
	 * 单据数据包创建完成后事件
	 * e：创建单据数据包事件参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// changeAccount rewrites account and assist-group ids on these entries in place, so it has
		// to run before genVoucherEntry reads them.
		GLVoucher voucher = SerializationUtils.fromJsonString(customParams.get("voucher") + "", GLVoucher.class);
		
		/**
		 * 根据参数账期日期和账簿编码变更科目编码,处理科目版本问题
		 */
		changeAccount(voucher);
		
		//获取单据模型，负责对单据主信息进行设置
		IDataModel model = this.getModel();
		model.setValue("org", voucher.getOrgId());
		model.setValue("period", voucher.getPeriodId());
		model.setValue("booktype", voucher.getBookTypeId());
		model.setValue("vouchertype", voucher.getVchTypeId());
		model.setValue("bizdate", voucher.getBizDate());
		model.setValue("bookeddate", voucher.getBookedDate());
		model.setValue("attachment", voucher.getAttachment());
		model.setValue("textfield", voucher.getDescription());
		model.setValue("localbur", voucher.getLocalcur());
		String templateId = voucher.getTemplateId();
		model.setValue("templateid", templateId);
		// Header expand-field values go onto this data entity; entry expand values are handled per
		// row in setExpandField.
		DynamicObject dataEntity = model.getDataEntity(true);
		SetExpandFieldValueUtil.setExpandFieldValue(dataEntity, voucher.getExpandFieldValue(), voucher.getOrgId());
		/*GL输入的分录行*/
		List<GLVoucherEntry> voucherentry = voucher.getEntryRows();
		genVoucherEntry(dataEntity, voucherentry, voucher.getOrgId());
		//凭证分录列表界面控件显隐控制
		setEntryVisable(dataEntity.getDynamicObjectCollection("entries"));
		//vchtemplateprevoucher 参数值不为空时,隐藏保存按钮.
		Object vpre=customParams.get("vchtemplateprevoucher");
		// Any non-null value hides save, so the form acts as a read-only preview.
		if(vpre!=null) {
			this.getView().setVisible(false, new String[] { "save" });
		}
		//辅助核算项赋值
		this.setCommonAssistData(voucherentry);
	}
	
	/**
	 * 辅助核算项赋值
	 * @param voucherentry	GL非表单输入模型
	 */
	private void setCommonAssistData(List<GLVoucherEntry> voucherentry) {
		// Row index advances in step with the list, so assist values land correctly only because
		// genVoucherEntry created one row per entry in the same order; it must therefore run after
		// genVoucherEntry.
		int index = 0;
		for (GLVoucherEntry gl : voucherentry) {
			ComAssistResultDataCol comAssist = gl.getComAssist();
			Object comassist1 = null;
			Object comassist2 = null;
			// Both values start as null for each row, so a row with no result for a key gets that
			// column cleared; if a key appears twice, the last result wins.
			Set<ComAssistData> result = comAssist.getResult();
			for (ComAssistData rs : result) {
				String fieldKey = rs.getFieldKey();
				switch (fieldKey) {
				case "comassist1":
					comassist1 = rs.getResult();
					break;
				case "comassist2":
					comassist2 = rs.getResult();
					break;
				default:
					break;
				}
			}
			this.getModel().setValue("comassist1", comassist1, index);
			this.getModel().setValue("comassist2", comassist2, index);
			index++;
		}
		// Pushes the per-row values set above to the client once, after all rows are done.
		this.getView().updateView();
	}
	
	/**
	 * 根据参数账期日期和账簿编码变更科目编码,处理科目版本问题
	 * @param voucher
	 */
	private void changeAccount(GLVoucher voucher) {
		Long periodId = voucher.getPeriodId();
		// Duplicate account ids collapse in the set, so each account is loaded once in a single
		// cached batch keyed by id.
		Set<Long> accountIds=new HashSet<>(100);
		DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
		List<GLVoucherEntry> entrys = voucher.getEntryRows();
		for(IVoucherEntry entry:entrys) {
			accountIds.add(entry.getAccountId());
		}
		Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(),"bd_accountview");
		for (IVoucherEntry entry : voucher.getEntryRows()) {
			// An id missing from the loaded map yields null, and doChangeAccRef then leaves that
			// entry unchanged.
			doChangeAccRef(entry, voucher.getOrgId(), period, voucher.getBookTypeId(), account.get(entry.getAccountId()));
		}
	}
	
	/**
	 * 处理科目版本
	 * @param voucherEntry
	 * @param orgid
	 * @param period
	 * @param bookTypeId
	 * @param account
	 */
	private void doChangeAccRef(IVoucherEntry voucherEntry,long orgid,DynamicObject period,long bookTypeId,DynamicObject account ) {
		// Entries without a loaded account, or a voucher whose period failed to load, keep their
		// original account and assist group.
		if(account==null || period==null) {
			return;
		}
		// Built from the account's masterid, the period, the book type and the entry's assist
		// group; the util returns the account version to use for that period.
		AccountVersionReplaceParam rep=new AccountVersionReplaceParam(orgid, account.getLong("masterid"), 0L,
				0L, "", period, bookTypeId, account, voucherEntry.getAssgrpId());
		DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
		voucherEntry.setAccountId(newAccount.getLong("id"));
		// Read back from the parameter after the lookup, so any assist group it left there
		// replaces the entry's value.
		voucherEntry.setAssgrpId(rep.getAssgrpId());
	}
	
	/**
	 * 生成预览到凭证单据的分录
	 * 
	 * @param dataEntity    凭证单据
	 * @param voucherentry	GL非表单输入模型的分录信息
	 * @param orgId  			GL非表单输入模型的核算组织信息
	 */
	private void genVoucherEntry(DynamicObject dataEntity, List<GLVoucherEntry> voucherentry, long orgId) {
		AbstractFormDataModel formModel = (AbstractFormDataModel) getModel();
		// Rows are created in bulk between beginInit and endInit; endInit must follow the batch so
		// the model leaves that state.
		formModel.beginInit();
		// The order of these 24 addField calls must match the order of values in each addRow
		// below; adding a column means inserting its value at the same position.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("edescription", new Object[0]);
		vs.addField("account", new Object[0]);
		vs.addField("descflexes", new Object[0]);
		vs.addField("assgrp", new Object[0]);
		vs.addField("descassgrp", new Object[0]);
		vs.addField("measureunit", new Object[0]);
		vs.addField("quantity", new Object[0]);
		vs.addField("price", new Object[0]);
		vs.addField("currency", new Object[0]);
		vs.addField("oriamount", new Object[0]);
		vs.addField("localrate", new Object[0]);
		vs.addField("debitlocal", new Object[0]);
		vs.addField("creditlocal", new Object[0]);
		vs.addField("maincfitem", new Object[0]);
		vs.addField("maincfassgrp", new Object[0]);
		vs.addField("maincfamount", new Object[0]);
		vs.addField("suppcfitem", new Object[0]);
		vs.addField("suppcfamount", new Object[0]);
		vs.addField("maincfcurrency", new Object[0]);
		vs.addField("maincforiamount", new Object[0]);
		vs.addField("suppcforiamount", new Object[0]);
		vs.addField("expiredate", new Object[0]);
		vs.addField("ebizdate", new Object[0]);
		vs.addField("businessnum", new Object[0]);
		// i is both the list position and the new row index, which setExpandField uses to place
		// extra values. The original amount takes the credit unless it is zero, then the debit:
		// credit 0 and debit 150 gives 150, credit 80 gives 80.
		for (int i = 0; i < voucherentry.size(); i++) {
			//取预览界面生成的分录详情，遍历其中获取单据的需要的字段值
			GLVoucherEntry glEntry = voucherentry.get(i);
			//处理分录信息用
			BigDecimal amo = glEntry.getOriCredit().compareTo(BigDecimal.ZERO) == 0 ? glEntry.getOriDebit()
					: glEntry.getOriCredit();
			//填充一行分录
			vs.addRow(new Object[] { glEntry.getDescription(), glEntry.getAccountId(), glEntry.getIllusGroupId(),
					glEntry.getAssgrpId(), glEntry.getIllusGrpId(), glEntry.getUnitId(), glEntry.getQty(),
					glEntry.getPrice(), glEntry.getOriCurrencyId(), amo, glEntry.getLocalExchangeRate(),
					glEntry.getLocalDebit(), glEntry.getLocalCredit(), glEntry.getMaincfitemID(),
					glEntry.getMaincfassgrp(), glEntry.getMaincfamount(), glEntry.getSupcfitemID(),
					glEntry.getSupcfamount(), glEntry.getMaincfcurrencyId(), glEntry.getMaincforiamount(),
					glEntry.getSuppcforiamount(), glEntry.getExpireDate(), glEntry.getEntryBizDate(),
					glEntry.getBusinessNum() });
			//填充扩展字段的一行
			setExpandField(glEntry.getExpandFieldValue(), vs, orgId, i);
		}
		//将分录数据填充到凭证
		formModel.batchCreateNewEntryRow("entries", vs);
		formModel.endInit();
		// Loads reference objects for the filled ids, so setEntryVisable can read flags such as
		// isqty on each row's account object.
		BusinessDataServiceHelper.loadRefence(new DynamicObject[] { dataEntity }, getModel().getDataEntityType());
	}
	
	/**
	 * 界面控件点击事件
	 * evt：基础事件参数 
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		String key = ctlSource.getKey();
		if ("save".equals(key)) {
			// Only the save control starts generation; other clicks are passed to the base class
			// only.
			showGenVchTip();
		}
	}
	
	/**
	 * 界面关闭回调事件
	 * closedCallBackEvent：关闭回调事件
	 * 
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Handles only the action id that showGenVchTip registers on its job form's close
		// callback.
		if ("ai_genvchtip".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
			// Default tip, shown whenever no voucher can be opened.
			String genResultTip = ResManager.loadKDString("重新“生成凭证”已结束，请查看“凭证生成报告”确认是否成功。", "PreViewFomrPlugin_2",
					"fi-ai-formplugin", new Object[0]);
			boolean isSuccess = false;
			// The return data carries the serialized task info under "taskinfo"; without it, the
			// default tip is shown.
			if (map != null && map.containsKey("taskinfo")) {
				String taskInfoStr = map.get("taskinfo");
				if (StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					// Results are examined only once the task has ended; a task still running
					// falls through to the default tip.
					if (taskInfo.isTaskEnd()) {
						String taskData = taskInfo.getData();
						if (taskData == null) {
							// A finished task with no data returns here, before any tip is shown.
							return;
						}
						// The task data is a JSON map with keys "error", "OperationResult",
						// "billids" and "pageid"; pageid is the page id showGenVchTip put into the
						// job parameters.
						Map<String, String> taskDataMap = (Map) SerializationUtils.fromJsonString(taskData, Map.class);
						String error = (String) taskDataMap.get("error");
						String or = (String) taskDataMap.get("OperationResult");
						String billIdStr = (String) taskDataMap.get("billids");
						IFormView view = SessionManager.getCurrent().getView((String) taskDataMap.get("pageid"));
						if (or != null) {
							OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or,
									OrmUtils.getDataEntityType(OperationResult.class));
							// Success path: source bill ids are turned into voucher ids through
							// the tracker, and the tip is suppressed only if at least one voucher
							// is found.
							if (opResult != null && opResult.isSuccess()) {
								if (kd.fi.v2.fah.utils.StringUtils.isNotEmpty(billIdStr)) {
									List<Object> billIds = (List) SerializationUtils.fromJsonString(billIdStr,
											List.class);
									String entityName = (String) this.getView().getFormShowParameter()
											.getCustomParam(PreViewFomrPlugin.PARAM_ENTITYNAME);
									Set<Long> voucherIds = getVoucherIds(billIds, entityName);
									if (!voucherIds.isEmpty()) {
										isSuccess = true;
										showVoucher(voucherIds);
									}
								}
							} else {
								// The error is read from the close-callback map rather than the
								// task data; if it is empty, the operation result's messages are
								// collected instead.
								String errorMsg = (String) map.get("error");
								if (kd.fi.v2.fah.utils.StringUtils.isNotEmptyEx(errorMsg)) {
									genResultTip = errorMsg;
								} else if (opResult != null) {
									genResultTip = collectErrorResult(opResult);
								}
							}
						} else if (StringUtils.isNotBlank(error)) {
							// Shown on the view found by the job's page id, and because isSuccess
							// stays false, the default tip is shown as well.
							view.showErrorNotification(error);
						}
					}
				}
			}
			if (!isSuccess) {
				this.getView().showTipNotification(genResultTip);
			}
		}
	}
	
	/**
	 * 显示生成凭证提示
	 */
	private void showGenVchTip() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object billId = customParams.get("billId");
		String isevent = (String) customParams.get("isevent");
		@SuppressWarnings("unchecked")
		Set<Long> billIds = (Set) SerializationUtils.fromJsonString((String) billId, Set.class);
		String entityName = customParams.get("entityname") + "";
		Object tempId = customParams.get("tempId");
		OperateOption create = OperateOption.create();
		Map<Object, List<Object>> map = new HashMap<>();
		List<Object> ids = new ArrayList<>();
		ids.add(tempId);
		Object id = billIds.iterator().next();
		map.put(id, ids);
		create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
		String originEntityName = entityName;
		// Event bills, either flagged by "isevent" or with an entity name starting with "fah_e_",
		// are submitted under "ai_event" instead of their own entity.
		if (Boolean.parseBoolean(isevent)) {
			originEntityName = "ai_event";
		}
		if (entityName.startsWith("fah_e_")) {
			originEntityName = "ai_event";
		}
		// A realtime job with a random id, run as the current user and language by the named task
		// class, does the generation outside this request.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("ai");
		jobInfo.setJobType(JobType.REALTIME);
		String name = ResManager.loadKDString("生成凭证", "VoucherOperation_0", "bos-ext-fi", new Object[0]);
		jobInfo.setlName(ResManager.getLocaleString("生成凭证", "VoucherOperation_0", "bos-ext-fi"));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setTaskClassname("kd.fi.ai.task.BuildVoucherTask");
		jobInfo.setRunByLang(Lang.get());
		Map<String, Object> params = new HashMap<>();
		params.put("ids", SerializationUtils.toJsonString(billIds));
		params.put("option", SerializationUtils.toJsonString(create.getVariables()));
		params.put("entityid", originEntityName);
		// The page id lets the task's result point back at this view; closedCallBack looks it up
		// again by "pageid".
		params.put("pageid", this.getView().getPageId());
		params.put("operateKey", getGenerateVoucherOperateKey());
		jobInfo.setParams(params);
		// Ties the job form's closing to this plugin class with action "ai_genvchtip", which
		// closedCallBack checks for.
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "ai_genvchtip");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(name);
		jobFormInfo.setCloseCallBack(closeCallBack);
		// The user may send the job to the background or stop it; either way the close callback
		// still runs when the form closes.
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(true);
		jobFormInfo.setClickClassName("kd.fi.ai.task.BuildVoucherTaskClick");
		JobForm.dispatch(jobFormInfo, this.getView());
	}
	
	/**
	 * Returns the operation key to use for generation: when a preview operation key was passed,
	 * t_ai_operate_rel is queried by that key and the bill type, and the first row's non-blank
	 * generate number wins. With no key, no row or a blank value, the result is "generatevoucher".
	 */
	String getGenerateVoucherOperateKey() {

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (kd.fi.v2.fah.utils.StringUtils.isNotBlank(customParams.get("preView_operateKey"))) {
			String operateKey = customParams.get("preView_operateKey").toString();
			String entityName = customParams.get("entityname").toString();
			// 按预览操作和单据类型查询对应的生成凭证操作
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select fgeneratenumber from t_ai_operate_rel where ", new Object[0]);
			sqlBuilder.append("fpreviewnumber = ?", new Object[] { operateKey });
			sqlBuilder.append("and fbilltype = ?", new Object[] { entityName });

			// The data set is closed by try-with-resources even on the early return.
			try (DataSet dataSet = DB.queryDataSet(PreViewFomrPlugin.class.getName(), new DBRoute("ai"), sqlBuilder)) {
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					String generateNumber = row.getString("fgeneratenumber");
					if (kd.fi.v2.fah.utils.StringUtils.isNotBlank(generateNumber)) {
						return generateNumber;
					}
				}
			}

		}
		return "generatevoucher";
	}
	
	/**
	 * 收集编辑生成的错误的部分消息
	 * 
	 * @param opResult
	 */
	private String collectErrorResult(OperationResult opResult) {
		// Prefers the result's overall message; otherwise the per-item messages are joined. A
		// message already ending in "。" or "," is kept as is, the last item gets "。", and the
		// others get ",". For example, A, B。, C gives "A,B。C。". Blank messages are skipped but
		// still advance i.
		if (opResult != null && !opResult.isSuccess()) {
			StringBuilder errorCol = new StringBuilder();
			if (kd.fi.v2.fah.utils.StringUtils.isNotEmptyEx(opResult.getMessage())) {
				errorCol.append(opResult.getMessage());
			} else {
				List<OperateErrorInfo> errorInfos = opResult.getAllErrorInfo();
				int i = 0;
				for (OperateErrorInfo errorInfo : errorInfos) {
					if (kd.fi.v2.fah.utils.StringUtils.isNotBlank(errorInfo.getMessage())) {
						if (errorInfo.getMessage().endsWith("。") || errorInfo.getMessage().endsWith(",")) {
							errorCol.append(errorInfo.getMessage());
						} else if (i == errorInfos.size() - 1) {
							errorCol.append(errorInfo.getMessage()).append("。");
						} else {
							errorCol.append(errorInfo.getMessage()).append(",");
						}
					}
					i++;
				}
			}
			return errorCol.toString();
		}
		// A null or successful result yields an empty string.
		return "";
	}

	/**
	 * 获取错误信息
	 * 
	 * @param entityName
	 * @param billIds
	 * @param isevent
	 * @return
	 */
	private String getErrorMsg(String entityName, Set<Long> billIds, String isevent) {
		String msg = null;
		// Only a single non-event bill is checked; otherwise null is returned.
		if (billIds.size() == 1 && !Boolean.parseBoolean(isevent)) {
			boolean exists = QueryServiceHelper.exists(entityName, billIds.toArray()[0]);
			if (!exists) {
				msg = ResManager.loadKDString("数据不存在或已删除。", "PreViewFomrPlugin_0", "fi-ai-formplugin", new Object[0]);
			}
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName);
			// The audited status defaults to "C" and is replaced by the "value" parameter of the
			// entity's first audit operation.
			String status = "C";
			for (Map<String, Object> map : dataEntityOperate) {
				if ("audit".equals(map.get("type")) && map.get("parameter") instanceof Map) {
					Map<String, String> m = (Map) map.get("parameter");
					status = m.get("value");
					break;
				}
			}
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billIds.iterator().next(), entityName,
					"id,billstatus");
			String sta = bill.getString("billstatus");
			// Asks for audit only when the status's first character is below both the audited
			// status and 'C'. With audited "C", status "A" or "B" gets the message; with audited
			// "D", status "C" does not.
			if (sta != null && sta.length() > 0 && (sta.charAt(0) < status.charAt(0) ? sta.charAt(0) < 'C'
					: sta.charAt(0) < status.charAt(0))) {
				msg = ResManager.loadKDString("请审核单据。", "PreViewFomrPlugin_1", "fi-ai-formplugin", new Object[0]);
			}
			return msg;
		}
		return msg;
	}
	
	/**
	 * 获取成功的凭证id
	 * 
	 * @param successIds
	 * @param entityName
	 * @return
	 */
	private Set<Long> getVoucherIds(List<Object> successIds, String entityName) {
		Set<Long> set = new HashSet<>(100);
		// Matches tracker rows whose bill type equals the entity name and whose source bill is
		// among the ids; the set removes duplicate voucher ids, and no match gives an empty set.
		QFilter[] qFilters = { new QFilter("billtype.id", "=", entityName),
				new QFilter("sourcebillid", "in", successIds) };
		String algoKey = "kd.fi.ai.formplugin.PreViewFomrPlugin.getVoucherIds";
		try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker", "voucherid", qFilters,
				null);) {
			for (Row row : dataset) {
				set.add(row.getLong("voucherid"));
			}
		}
		return set;
	}
	
	/**
	 * 显示凭证
	 * 
	 * @param voucherids
	 */
	private void showVoucher(Set<Long> voucherids) {
		// A single voucher is opened directly with its org; more than one opens the voucher list
		// in a new main tab, limited to those ids with filters hidden.
		if (voucherids.size() == 1) {
			long billId = voucherids.iterator().next();
			long orgId = 0L;
			try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher",
					"gl_voucher", "org",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(billId)) }, null);) {
				for (Row row : ds) {
					// If the voucher is not found, orgId stays 0; if there are several rows, the
					// last row's org is used.
					orgId = row.getLong("org");
				}
			}
			TraceSingleVoucherUtil.showVoucher(Long.valueOf(billId), Long.valueOf(orgId), this.getView());
		} else {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("gl_voucher");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			for (Long pkid : voucherids) {
				showParameter.addLinkQueryPkId(pkid);
			}
			// Org and book type are passed blank so the list is not narrowed by them beyond the
			// linked ids.
			showParameter.getCustomParams().put("org", "");
			showParameter.getCustomParams().put("booktype", "");
			this.getView().showForm(showParameter);
		}
	}

  	/**
	 * 重新实现分录控件的visible设置逻辑
	 *  
	 * voucherentry GL非表单输入模型
	 */
	private void setEntryVisable(DynamicObjectCollection voucherentry) {
		// Each flag turns on when any row qualifies and never turns off, so one matching row is
		// enough to show its columns.
		boolean isQty = false;
		boolean isCash = false;
		boolean currency = false;
		boolean illusAsst = false;
		boolean isaccheck = false;
		boolean isMainCurrency = false;
		boolean isShowSubAtm = false;
		DynamicObject account = null;
		for (DynamicObject entry : voucherentry) {
			// 主表现金流量币别
			if (entry.get("maincfcurrency") != null) {
				isMainCurrency = true;
			}
			// 附表现金流量项目
			if (entry.get("suppcfitem") != null) {
				isShowSubAtm = true;
			}
			if (entry.get("descflexes") != null) {
				illusAsst = true;
			}
			// Once all four account flags are set, later rows skip the account checks but are
			// still checked for cash-flow currency, supplementary item and descflexes.
			if (isQty && isCash && currency && isaccheck) {
				continue;
			}
			account = entry.getDynamicObject("account");
			if (account == null) {
				// A row without an account skips the account checks; the other rows still decide
				// the visibility set below.
				continue;
			}
			if (!isQty && account.getBoolean("isqty")) {
				isQty = true;
			}
			if (!isCash && (account.getBoolean("iscash") || account.getBoolean("isbank")
					|| account.getBoolean("iscashequivalent"))) {
				isCash = true;
			}
			// Any account currency setting other than "nocurrency" shows the currency, rate and
			// original-amount columns.
			if (!currency && !"nocurrency".equals(account.getString("acctcurrency"))) {
				currency = true;
			}
			if (!isaccheck && account.getBoolean("accheck")) {
				isaccheck = true;
			}
		}
		// Some columns need two flags: supplementary original amount needs both main currency and
		// supplementary item, and main original amount needs main currency and a cash account.
		this.getView().setVisible(isMainCurrency, new String[] { "maincfcurrency" });
		this.getView().setVisible(isMainCurrency && isShowSubAtm, new String[] { "suppcforiamount" });
		this.getView().setVisible(isShowSubAtm, new String[] { "suppcfamount", "suppcfitem" });
		this.getView().setVisible(illusAsst, new String[] { "descassgrp" });
		this.getView().setVisible(isQty, new String[] { "measureunit", "quantity", "price" });
		this.getView().setVisible(isCash, new String[] { "maincfitem", "maincfassgrp", "maincfamount" });
		this.getView().setVisible(isMainCurrency && isCash, new String[] { "maincforiamount" });
		this.getView().setVisible(currency, new String[] { "localrate", "currency", "oriamount" });
		this.getView().setVisible(isaccheck, new String[] { "expiredate", "businessnum" });
	}
	
	/**
	 * 给凭证的扩展字段赋值
	 * 
	 * @param expandFieldValue	GL非表单输入模型的扩展字段和值
	 * @param vs				给分录表格赋值的工具类
	 * @param orgId				当前核算组织编码
	 * @param row				当前赋值的分录行索引
	 */
	private void setExpandField(Map<String, Object> expandFieldValue, TableValueSetter vs,long orgId, int row) {
		IDataEntityType voucherType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection propertys1 = voucherType.getProperties();
		EntryProp entryProp = (EntryProp) propertys1.get("entries");
		// Only keys that exist as entry properties are written; other keys in the map are ignored.
		DataEntityPropertyCollection propertys = entryProp._collectionItemPropertyType.getProperties();
		for (Map.Entry<String, Object> entry : expandFieldValue.entrySet()) {
			String fieldKey = entry.getKey();
			if (propertys.containsKey(fieldKey)) {
				IDataEntityProperty prop = (IDataEntityProperty) propertys.get(fieldKey);
				Class<?> type = prop.getPropertyType();
				Object value = entry.getValue();
				if (type.equals(DynamicObject.class)) {
					// A string value for a basedata field is treated as its number: one primary
					// key is queried by the number property, narrowed by the org's basedata filter
					// when there is one. If nothing is found, the cell is set to null.
					if(value instanceof String) {
						BasedataProp baseProp=(BasedataProp) prop;
						String entityId = baseProp.getBaseEntityId();
						String numberProp = baseProp.getNumberProp();
						List<QFilter> filterList=new ArrayList<>(2);
						QFilter numberFilter=new QFilter(numberProp,"=",value);
						filterList.add(numberFilter);
						QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
						if(orgFilter != null) {
							filterList.add(orgFilter);
						}
						//使用编码查询基础资料
						List<Object> id = QueryServiceHelper.queryPrimaryKeys(entityId, filterList.toArray(new QFilter[0]), numberProp, 1);
						vs.set(fieldKey, id.isEmpty()?null:id.get(0), row);
					}else if(null == value && prop instanceof FlexProp) {
						continue;
					}else {
						vs.set(fieldKey, value, row);
					}
				} else if (type.equals(Date.class)) {
					// Strings are parsed as yyyy-MM-dd and Longs are read as epoch milliseconds; a
					// malformed string is rethrown as a system-error KDException.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = null;
					if (value instanceof String) {
						try {
							date = sdf.parse(value + "");
						} catch (ParseException e) {
							throw new KDException(e, BosErrorCode.systemError, new Object[0]);
						}
					} else if (value instanceof Long) {
						date = new Date(((Long) value).longValue());
					} else {
						date = value == null ? null : (Date) value;
					}
					if (date != null) {
						try {
							// Formatting and reparsing drops the time of day, so a value at 15:30
							// becomes 00:00 of the same day in the default time zone.
							date = sdf.parse(sdf.format(date));
						} catch (ParseException e) {
							throw new KDException(e, BosErrorCode.systemError, new Object[0]);
						}
					}
					vs.set(fieldKey, date, row);
				} else {
					// Values of any other property type are passed to the row unchanged.
					vs.set(fieldKey, value, row);
				}
			}
		}
	}
}
