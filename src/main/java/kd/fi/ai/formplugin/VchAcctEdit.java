/*
 * Backs the dialog where a voucher template's account source is edited. It handles five source
 * kinds: "fix", "mapping", "exp", "conditionexp" and "commonmapping". It fills the form from a
 * serialized VchTplAccts passed in the show parameters, and on confirmation builds a new
 * VchTplAccts from the form and returns it as JSON to the parent view. afterCreateNewData caches
 * the base data mapping tables and restores the incoming value, then afterBindData loads the
 * expression field tree and the source field combo items. Click handlers open the formula and
 * account set dialogs, and closedCallBack routes their results back by action id. The page cache
 * holds the shared state as JSON or text under keys such as DestSet, MappingMap, FieldMapData,
 * vchaccount, handinput and needRefresh.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

/**
 * Keeps its state in the page cache, the form model and the two instance fields below, so each
 * event handler reads custom parameters again from the view's show parameter instead of storing
 * them.
 */
public class VchAcctEdit extends AbstractFormPlugin {
	private static final String Key_FFactorName = "ffactorname";
	private static final String Key_FFactorSource = "ffactorsource";
	private static final String Key_FFactorKey = "ffactorkey";
	private static final String Key_FactorEntity = "factorentity";
	private static final String Key_Accountset = "ai_accountset";
	private static final String ACCOUNT = "account";
	private static final String ACCOUNTNUMBER = "accountnumber";
	/**
	 * Used both as a custom parameter key and a page cache key; in the page cache it holds "true"
	 * or "false", while VchTplAccts itself stores "1" for hand input.
	 */
	public static final String HANDINPUT = "handinput";
	/**
	 * Custom parameter carrying the incoming VchTplAccts JSON; getVchTempAccts reads it again to
	 * recover the stored account set when the account set dialog did not return a new one.
	 */
	public static final String CacheKey_acctsJson = "vchaccounts";
	/**
	 * Page cache key for the VchTplAcccounts JSON of the "conditionexp" source; acctTypeChange
	 * removes it on every type switch, so an account set from an earlier type is not passed to the
	 * next dialog.
	 */
	public static final String CacheKey_acctJson = "vchaccount";
	public static final String CacheKey_OrgID = "orgid";

	/**
	 * Page cache keys written once by loadMappingData: the set of destination base data numbers,
	 * destination number to its set of factor values, and destination number to a mapping row id.
	 */
	private static final String MAPPING_MAP = "MappingMap";
	private static final String FieldMapData_MAP = "FieldMapData";
	private static final String DEST_SET = "DestSet";
	private static final String Key_FieldMapping = "fieldmapping";
	private static final String Key_btnOK = "btnok";
	private static final String Key_btnCancel = "btncancel";
	private static final String EXP = "expval";
	private static final String EXP_DESC = "expdesc";

	private static final String EXPCON_DESC = "expcondesc";
	private static final String ENTITY_EXP = "expvalentity";
	private static final String ENTITY_EXP_DESC = "expdescentity";

	private static final String Flex_Mapping_Entry = "flexmappingentry";
	private static final String Flex_MappingType = "mappingtype";
	private static final String Flex_MappingName = "mappingname";
	private static final String Flex_MappingIsmustInput = "ismustinput";
	private static final String Flex_MappingSourcefield = "sourcefield";
	private static final String Flex_MappingExpstr = "mappingexpstr";
	private static final String Flex_MappingExp = "mappingexp";

	private static final String Flex_CommonMapping = "accountcommonmap";

	/**
	 * Page cache key for the field keys that EntityTreeUtil reports as not returned to the front
	 * end; setVchTempAccts forwards them to the account set dialog.
	 */
	private static final String NON_FIELDS = "nonFields";
	/**
	 * Assigned from the "sourcebill" custom parameter wherever it is written; most methods read
	 * the parameter into a local instead.
	 */
	private String sourceBill;
	/**
	 * Maps each factor entity id to its "datatype" value and is filled by
	 * getAcctFactorFromAcctMapping; fillSourceFields treats "1" as assistant data. Entries are
	 * only added, never removed, so factors of a previously chosen mapping stay in it.
	 */
	private final Map<String, String> sourceTypeMap = new HashMap<>();

	private static final Log logger = LogFactory.getLog(VchAcctEdit.class);
	static final String MUTEX_DATAOBJID = "dataObjId";
	static final String MUTEX_GROUPID = "groupId";
	static final String MUTEX_ENTITYKEY = "entityKey";
	static final String MUTEX_OPERATIONKEY = "operationKey";
	static final String MUTEX_ISSTRICT = "isStrict";
	/**
	 * Registers clicks on the description fields, so clicking them opens the formula or account
	 * set dialog rather than leaving the text to be edited directly.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { EXP_DESC,ENTITY_EXP_DESC,EXPCON_DESC,Flex_MappingExpstr });

	}
	/**
	 * Registers the OK and Cancel buttons, and switches the list form id of the common mapping F7
	 * to "bos_listf7" each time before it opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
		BasedataEdit commonMapping = this.getView().getControl(Flex_CommonMapping);
		commonMapping.addBeforeF7SelectListener(evt->{
			ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
			list.setFormId("bos_listf7");
		});//F7控件打开列表
	}

	/**
	 * Entry point for a new dialog. loadMappingData must run first because setVchTempAccts reads
	 * DestSet and FieldMapData from the page cache. Org, F7 filters and the hand input flag are
	 * set before the incoming value is restored, because restoring calls acctTypeChange, which
	 * reads the accountmap F7 filter.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		loadMappingData();
		Object booktypeObj = this.getView().getFormShowParameter().getCustomParam("booktypeid");
		if (booktypeObj != null) {
			getPageCache().put("booktypeid", String.valueOf(booktypeObj));
		}
		Object orgIdObj = this.getView().getFormShowParameter().getCustomParam(CacheKey_OrgID);
		if (orgIdObj != null) {
			Long orgid = Long.parseLong(orgIdObj.toString());
			this.getModel().setValue("org", orgid);
		}
		Object accttableidObj = this.getView().getFormShowParameter().getCustomParam("accttableid");
		// F7 filters are applied only when a chart of accounts id is given; this branch also reads
		// booktypeid, which has to be set whenever accttableid is.
		if (null != accttableidObj) {
			Long accttableid = Long.parseLong(accttableidObj.toString());
			Long orgid = null;
			if (orgIdObj != null) {
				orgid = Long.parseLong(orgIdObj.toString());
			}
			changeAccountFiler(accttableid, orgid);
			String booktypeidstr = this.getView().getFormShowParameter().getCustomParam("booktypeid").toString();
			this.sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
			changeAccountMapFiler(accttableid, orgid, Long.parseLong(booktypeidstr));
		}
		// Hand input means no chart of accounts was given. A missing or "0" accttableid gives true
		// and shows the free text number field, while for example "42" gives false and shows the
		// account F7.
		String accttableidtr = (accttableidObj == null) ? "0" : accttableidObj.toString();
		boolean isHandInput = (Long.parseLong(accttableidtr) == 0L);
		getPageCache().put("handinput", String.valueOf(isHandInput));
		getView().setVisible(Boolean.valueOf(isHandInput), new String[] { ACCOUNTNUMBER });
		getView().setVisible(Boolean.valueOf(!isHandInput), new String[] { ACCOUNT });
		String str1;
		// When a stored value is passed in, its raw JSON is kept in the page cache and the form is
		// filled from it; otherwise the dialog starts on the "conditionexp" source with the fields
		// of the other types cleared.
		if (StringUtils.isNotBlank(str1 = (String)this.getView().getFormShowParameter().getCustomParam(
				CacheKey_acctsJson))) {
			VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(str1, VchTplAccts.class);
			getPageCache().put(CacheKey_acctsJson, str1);
			// A stored "fix" account is turned into a one-item "conditionexp" account set, so it
			// is edited through the account set dialog.
			if("fix".equals(vchTempAccts.getSourcetype())) {
				vchTempAccts = this.transObj(vchTempAccts);
			}
			this.setVchTempAccts(vchTempAccts);
		} else {
			this.acctTypeChange("conditionexp", isHandInput);
		}
		CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());
	}

	/**
	 * Wraps a fixed account in the "conditionexp" shape. The constant account id, number and name
	 * become the single VchTplAccount item, hand input is kept, and the top-level name is kept, so the
	 * description field shows the same text.
	 */
	private VchTplAccts transObj(VchTplAccts vchTempAccts) {
		VchTplAccts vchTplAccts = new VchTplAccts();
		vchTplAccts.setAcctName(vchTempAccts.getAcctName());
		vchTplAccts.setHandinput(vchTempAccts.getHandinput());
		vchTplAccts.setSourcetype("conditionexp");
		VchTplAcccounts vchTplAcccounts = new VchTplAcccounts();
		VchTplAccount vchTplAccount = new VchTplAccount();
		vchTplAccount.setAccountid(vchTempAccts.getConstid());
		vchTplAccount.setAcctName(vchTempAccts.getAcctName());
		vchTplAccount.setAccountNumber(vchTempAccts.getAcctNumber());
		List<VchTplAccount> items = new ArrayList<>();
		items.add(vchTplAccount);
		vchTplAcccounts.setItems(items);
		vchTplAccts.setVchTplAcccounts(vchTplAcccounts);
		return vchTplAccts;
	}

	/**
	 * The expression field tree needs the source bill's entity type, so it is built only when
	 * "sourcebill" is given, while the factor source combo is filled in every case.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
				if (StringUtils.isNotBlank(sourceBill)) {
					MainEntityType srcMainEntityType = getMainEntityType();
					fillAcctItemExprFields(srcMainEntityType);
				}
				fillSourceFields();
	}

	/**
	 * 获取可作为表达式的分录字段树形结构
	 * @param srcMainET srcMainET
	 */
	private void fillAcctItemExprFields(MainEntityType srcMainET) {
		// Without an entity type an empty string is cached, so the formula dialog does not receive
		// a tree left over from an earlier call.
		if (srcMainET == null) {
			getPageCache().put("expdesc", "");
		} else {
			// The tree covers entry entity fields and IDs for formula expressions; its JSON is
			// cached under "expdesc", the same key as the description field.
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainET);
			option.setReadEntryEntity(true);
			option.setExprType(ExpressionType.Formula);
			option.setIncludeID(true);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
			//记录非主动向前端返回的字段KEY
			this.getPageCache().put(NON_FIELDS,SerializationUtils.toJsonString(result.getNonFields()));
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);
			this.getPageCache().put("expdesc", toJson);
		}
	}

	/**
	 * Limits the accountmap F7 to mappings of the chart of accounts (when its id is not 0) that
	 * apply to the source bill. A mapping with no bill types applies to every bill; otherwise one
	 * of its bill type ids must equal "sourcebill", ignoring case. Example: mapping 1 has none,
	 * mapping 2 has "bill_a" and mapping 3 has "bill_b"; with sourcebill "BILL_A" the filter
	 * becomes id in {1, 2}.
	 */
	private void changeAccountMapFiler(Long accttableid, Long orgid, long bookTypeId) {
		List<QFilter> qFilters = new ArrayList<>();
		if (accttableid.longValue() != 0L) {
			QFilter b = new QFilter("mulaccttable.fbasedataid", "=", accttableid);
			qFilters.add(b);
		}

		Set<Long> pks = new HashSet<Long>();
		// The query is scoped to the org and reads only id and billtypes, which is all the loop
		// below needs.
		DynamicObject[] maps = SysBasePropDataDaoImpl.queryBaseDataObjects("ai_accountmaptype", orgid, "id,billtypes", qFilters.toArray(new QFilter[0]));

		for(DynamicObject map : maps) {
			DynamicObjectCollection billtypes = map.getDynamicObjectCollection("billtypes");
			if(billtypes.size()==0){
				pks.add(map.getLong("id"));
				continue;
			}
			for(DynamicObject billtype : billtypes) {
				String billtypeid = billtype.getString("fbasedataid_id");
				// The loop reads "sourcebill" again for each bill type and calls equalsIgnoreCase
				// on it, so the parameter has to be non-null whenever a mapping has bill types.
				sourceBill=(String)this.getView().getFormShowParameter().getCustomParam("sourcebill");
				if(sourceBill.equalsIgnoreCase(billtypeid)) {
					pks.add(map.getLong("id"));
					break;
				}
			}
		}
		BasedataEdit acct = (BasedataEdit)this.getControl("accountmap");
		acct.setQFilter(new QFilter("id","in",pks));

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Get the source Control of the event
		Control ctlSource = (Control) evt.getSource();

		if (ctlSource.getKey().equalsIgnoreCase(Key_btnOK)) {

			// Row checks run before the model is turned into a VchTplAccts, so an incomplete
			// factor row or flex mapping row stops confirmation with an error notification.
			String message = this.validateVchTempAccts();
			if (message != null && message.trim().length() > 0) {
				this.getView().showErrorNotification(message);
				return;
			}

			// A null result means getVchTempAccts has already shown a tip, so the dialog stays
			// open.
			VchTplAccts vchTempAccts = this.getVchTempAccts();

			if (vchTempAccts == null) {
				return;
			}

			String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
			// The merged entry check compares the built value with the template held in the cache
			// for this button key and source bill. Only a passing result is returned to the parent
			// and closes the dialog.
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempAccts, currentFormId, entitynumber, cacheValue);
			if (returnData.isStatus()) {
				this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				this.getView().close();
			}else if(!returnData.isStatus() && StringUtils.isNotEmptyEx(returnData.getMessage())) {
				// 会计科目弹框中合并分录有误信息
				this.getView().showTipNotification(returnData.getMessage());
			}
		} else if (ctlSource.getKey().equalsIgnoreCase(Key_btnCancel)) {
			this.getView().close();
		} else if (ctlSource.getKey().equalsIgnoreCase(EXP_DESC)) {
			//打开表达式设置界面
			this.showFormulaForm(EXP, EXP_DESC);
		} else if(ctlSource.getKey().equalsIgnoreCase(ENTITY_EXP_DESC)) {
			//打开表达式设置界面
			this.showFormulaForm(ENTITY_EXP, ENTITY_EXP_DESC);
		} else if(ctlSource.getKey().equalsIgnoreCase(EXPCON_DESC)) {
			//打开会计科目设置界面
			this.showVchAccout(EXPCON_DESC);
		} else if(ctlSource.getKey().equalsIgnoreCase(Flex_MappingExpstr)) {
			// Flex mapping expression cell: the result is written into the current flex entry row.
			this.showFormulaForm(Flex_MappingExp, Flex_MappingExpstr);
		}
	}

	/**
	 * Opens the account set dialog modally and passes it the cached account set JSON plus the
	 * context parameters it needs. The close callback action id is EXPCON_DESC, so closedCallBack
	 * routes the result to receiveAcctExpressionSet. getFormShowParameter throws a KDBizException
	 * when "sourcebill" is blank, so the dialog never opens without a source bill.
	 */
	private void showVchAccout(String expconDesc) {
		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId(Key_Accountset);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		String vchAcctJson = (String) this.getPageCache().get(CacheKey_acctJson);
		String acctExp = "";
		if(!StringUtils.isEmptyEx(vchAcctJson)) {
			acctExp = vchAcctJson;
		}else if(!StringUtils.isBlank(vchAcctJson)) {
			VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(vchAcctJson, VchTplAccts.class);
			if(vchTempAccts!=null) {
				VchTplAcccounts vchTplAcccounts = vchTempAccts.getVchTplAcccounts();
				acctExp = SerializationUtils.toJsonString(vchTplAcccounts);
			}
		}
		showParameter.setCustomParam("accttableid", this.getView().getFormShowParameter().getCustomParam("accttableid"));
		showParameter.setCustomParam(CacheKey_OrgID, this.getView().getFormShowParameter().getCustomParam(CacheKey_OrgID));
		showParameter.setCustomParam("vchacctset", acctExp);
		CacheBuildTree.setBuild(showParameter, this.getPageCache());
		showParameter.setCustomParam(VchAcctEdit.HANDINPUT, this.getPageCache().get(VchAcctEdit.HANDINPUT));
		showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
		showParameter.getCustomParams().put("accttablelist", this.getView().getFormShowParameter().getCustomParam("accttablelist"));
		showParameter.getCustomParams().put("handinput", this.getPageCache().get("handinput"));
		showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
		CloseCallBack closeCallBack = new CloseCallBack(this, expconDesc);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * @return FormShowParameter
	 */
	private FormShowParameter getFormShowParameter() {
		// Builds a show parameter that carries the source bill under the three keys the child
		// forms read; callers set the form id afterwards.
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
		if (StringUtils.isBlank(sourceBill)) {
			throw new KDBizException(ResManager.loadKDString("请选择来源单据。", "VchAcctEdit_0", "fi-ai-formplugin", new Object[0]));
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("billEntityNumber", sourceBill);
		showParameter.setCustomParam("entitynumber", sourceBill);
		showParameter.setCustomParam("sourcebill",sourceBill);
		return showParameter;
	}

	/**
	 * 数据表达式设置
	 */
	private void showFormulaForm(String exp, String expdesc) {
		// Opens the "ai_formula" dialog modally for the given expression and description fields.
		// The current values are sent as a VchTplExpression, with the description stored under the
		// default language. The description field key doubles as the callback action id, which is
		// how closedCallBack knows which field to update.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_formula");
		// 回显数据设置
		String expression = (String) this.getModel().getValue(exp);
		String descFldValue = (String) this.getModel().getValue(expdesc);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString();
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String formulaJson = SerializationUtils.toJsonString(exprObj);
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
		showParameter.getCustomParams().put("formula", formulaJson);
		CacheBuildTree.setBuild(showParameter, this.getPageCache());
		this.sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
		showParameter.getCustomParams().put("entitynumber", this.sourceBill);
		// 自定义函数集类型
		boolean isEvent = Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
		// The function types XML is built once per page and cached; event sources use the "event"
		// set and all others the "type" set.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent?"event":"type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		showParameter.setCloseCallBack(new CloseCallBack(this, expdesc));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Dispatches on the action id given when the child dialog was opened, which is the key of the
	 * field that opened it.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (EXP_DESC.equalsIgnoreCase(actionId)) {
			this.receiveExpressionSet(closedCallBackEvent);
		}else if(ENTITY_EXP_DESC.equalsIgnoreCase(actionId)) {
			this.receiveEntryExpressionSet(closedCallBackEvent);
		}else if(EXPCON_DESC.equalsIgnoreCase(actionId)) {
			this.receiveAcctExpressionSet(closedCallBackEvent);
		}else if(Flex_MappingExpstr.equalsIgnoreCase(actionId)) {
			this.receiveEntryCommonExpressionSet(closedCallBackEvent);
		}
	}

	/**
	 * 会计表达式设置返回处理
	 *
	 * @param args
	 */
	private void receiveAcctExpressionSet(ClosedCallBackEvent args) {
		// Null return data means the dialog was closed without confirming, so nothing changes;
		// blank data clears only the description. Otherwise the account set JSON is cached for the
		// next opening, and the description lists each named account as number then name, joined
		// by "/". Example: items (1001, Cash), (1002, blank name) and (2202, Payables) give
		// "1001Cash/2202Payables".
		if (args.getReturnData() != null) {
			String str=(String)args.getReturnData();
			if(StringUtils.isBlank(str)) {
				this.getModel().setValue(EXPCON_DESC, "");
			}else {
				VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
				VchTplAcccounts vchTplAcccounts = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAcccounts.class);
				getPageCache().put(CacheKey_acctJson, retData.getDataStr());
				if(vchTplAcccounts.getItems().size()==0) {
					this.getModel().setValue(EXPCON_DESC, "");
					this.getModel().setValue(EXP, str);
				}else {
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
					for(VchTplAccount vchTplAccount:vchTplAcccounts.getItems()) {
						if (StringUtils.isEmptyEx(vchTplAccount.getAcctName())) {
							continue;
						}
						if (i > 0)
							sBuilder.append('/');

						sBuilder.append(vchTplAccount.getAccountNumber()).append(vchTplAccount.getAcctName());
						i++;
					}
					this.getModel().setValue(EXPCON_DESC, sBuilder.toString());
					// EXP keeps the whole returned VchReturnData JSON, which getVchTempAccts later
					// parses to rebuild the account set. With an empty item list EXP is set the
					// same way.
					this.getModel().setValue(EXP, str);
				}
			}
		}
	}

	/**
	 * 凭证表达式设置返回处理
	 * @param args
	 */
	private void receiveExpressionSet(ClosedCallBackEvent args) {
		// Same null and blank handling for the top-level expression; the description falls back to
		// the expression's translated text when its locale description is empty.
		if (args.getReturnData() != null) {
			String str=(String)args.getReturnData();
			if(StringUtils.isBlank(str)) {
				this.getModel().setValue(EXP, "");
				this.getModel().setValue(EXP_DESC, "");
			}else {
				VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
				VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
				this.getModel().setValue(EXP, filterObj.getExpression());
				String desp = filterObj.getDescription().toString();
				if (StringUtils.isEmptyEx(desp)) {
					desp = filterObj.getExprTran();
				}
				this.getModel().setValue(EXP_DESC, desp);
			}
		}
	}

	/**
	 * 凭证分录表达式设置返回处理
	 *
	 * @param args
	 */
	private void receiveEntryExpressionSet(ClosedCallBackEvent args) {
		// Writes to the factor entry row that is current when the dialog returns, so that row must
		// still be the one whose cell was clicked.
		if (args.getReturnData() != null) {
			IDataModel model = this.getModel();
			int index=model.getEntryCurrentRowIndex(Key_FactorEntity);
			String returnStr = (String) args.getReturnData();
			if(StringUtils.isBlank(returnStr)) {
				model.setValue(ENTITY_EXP, "",index);
				model.setValue(ENTITY_EXP_DESC, "",index);
			}else {
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
				model.setValue(ENTITY_EXP, filterObj.getExpression(),index);
				String desp = filterObj.getDescription().toString();
				if (StringUtils.isEmptyEx(desp)) {
					desp = filterObj.getExprTran();
				}
				this.getModel().setValue(ENTITY_EXP_DESC, desp,index);
			}
		}
	}

	/**
	 * 业财映射表达式设置返回处理
	 *
	 * @param args ClosedCallBackEvent
	 */
	private void receiveEntryCommonExpressionSet(ClosedCallBackEvent args) {
		// Same handling for the flex mapping entry, written to its current row.
		if (args.getReturnData() != null) {
			IDataModel model = this.getModel();
			int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
			String returnStr = (String) args.getReturnData();
			if(StringUtils.isBlank(returnStr)) {
				model.setValue(Flex_MappingExp, "",index);
				model.setValue(Flex_MappingExpstr, "",index);
			}else {
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
				model.setValue(Flex_MappingExp, filterObj.getExpression(),index);
				String desp = filterObj.getDescription().toString();
				if (StringUtils.isEmptyEx(desp)) {
					desp = filterObj.getExprTran();
				}
				this.getModel().setValue(Flex_MappingExpstr, desp,index);
			}
		}
	}

	/**
	 * A factor row with a key but neither a source field nor an expression description fails. For
	 * example, a key with a blank source and description "x" passes. The flex mapping check runs
	 * only when every factor row passes; null means the form is valid.
	 */
	private String validateVchTempAccts() {
		int rowCount = this.getModel().getEntryRowCount("factorentity");
		for (int row = 0; row < rowCount; ++row) {
			String factorKey = (String) this.getModel().getValue(Key_FFactorKey, row);
			String factorSource = (String) this.getModel().getValue(Key_FFactorSource, row);
			String entityexpdesc=(String)this.getModel().getValue(ENTITY_EXP_DESC, row);
			if (StringUtils.isNotBlank(factorKey) && (StringUtils.isBlank(factorSource))
					&&(StringUtils.isBlank(entityexpdesc))) {
				return  ResManager.loadKDString("请检查科目影响因素来源，科目影响因素的来源字段不可为空。", "VchAcctEdit_1", "fi-ai-formplugin", new Object[0]);
			}
		}
		return checkFlexmappingEntry();
	}

	/**
	 * Fills the form from a stored value. A missing source type falls back to "conditionexp".
	 * Setting "sourcetype" and calling acctTypeChange first clears the fields of the other types;
	 * after that only the matching type's fields are written.
	 */
	private void setVchTempAccts(VchTplAccts vchTempAccts) {
		IDataModel model = this.getModel();
		String sourceType = vchTempAccts.getSourcetype();
		if (sourceType == null) {
			sourceType = "conditionexp";
		}
		model.setValue("sourcetype", sourceType);
		// 手工录入为真，或下拉选择
		boolean isHandInput = "1".equals(vchTempAccts.getHandinput());
		this.acctTypeChange(sourceType, isHandInput);

		if ("fix".equalsIgnoreCase(sourceType)) {
			// 固定科目
			if (isHandInput) {
				model.setValue("accountnumber", vchTempAccts.getAcctNumber());
			} else {
				model.setValue("account", vchTempAccts.getConstid());
			}
		} else if ("exp".equalsIgnoreCase(sourceType)) {
			model.setValue(EXP, vchTempAccts.getExp());
			if (StringUtils.isEmptyEx(vchTempAccts.getAcctName())) {
				String expDesc=BuildTree.tranExpression(vchTempAccts.getExp(),this.getMainEntityType());
				this.getModel().setValue(EXP_DESC, expDesc);
			} else {
				this.getModel().setValue(EXP_DESC, vchTempAccts.getAcctName());
			}
		} else if (("mapping".equalsIgnoreCase(sourceType)) && (vchTempAccts.getMappingid() != 0L)) {
			// 科目影响因素
			model.setValue("accountmap", vchTempAccts.getMappingid());
			// Collects the factors of the stored mapping, one per entity id even when
			// fieldmapentry repeats it, keeping the first field name seen. The field mapping
			// column is shown as soon as one factor is a destination in the base data mapping
			// table.
			Map<String, FactorInfo> factorList = new HashMap<>();
			// 拿到目的单据集
			String destSetStr = (String) getPageCache().get(DEST_SET);
			Set<String> destSet = SerializationUtils.fromJsonString(destSetStr, HashSet.class);

			// The mapping is loaded from the database, so its current factors get rows even if the
			// template stored fewer.
			DynamicObject acctMapping = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(vchTempAccts.getMappingid()), "ai_accountmaptype");
			int row = 0;
			for (DynamicObject mapEntry : acctMapping.getDynamicObjectCollection("fieldmapentry")) {
				String entityID = mapEntry.getString("entityid");
				if (!factorList.containsKey(entityID)) {
					FactorInfo factorInfo = new FactorInfo();
					factorInfo.setSrcEntityNumber(entityID);
					factorInfo.setSrcEntityName(mapEntry.getString("fieldname"));
					if (destSet.contains(entityID)) {
						getView().setVisible(Boolean.TRUE, new String[] { Key_FieldMapping });
					}
					factorList.put(entityID, factorInfo);
				}
			}
			// 凭证模板存的会少，重新生成需要批量生成行
			int rowCount = model.getEntryRowCount("factorentity");
			// Rows are only added, never removed. With 2 existing rows and 3 factors, one row is
			// appended; rows beyond the factor count keep their contents.
			if (rowCount < factorList.size()) {
				model.batchCreateNewEntryRow("factorentity", factorList.size() - rowCount);
			}

			// Stored factor settings keyed by factor; a later duplicate factor replaces an earlier
			// one.
			Map<String, VchTplAcctFactorMap> factorMap = new HashMap<>(vchTempAccts.getFactorMaps().size());
			for (VchTplAcctFactorMap item : vchTempAccts.getFactorMaps()) {
				factorMap.put(item.getFactor(), item);
			}
			// Rows are written in the HashMap iteration order of factorList starting at 0, so a
			// factor may land on a different row than when it was saved.
			row = 0;
			//获取名称辅助编码最新名字
			Set<String> asstFactorNums = factorList.values().stream()
					.map(factorInfo -> factorInfo.getSrcEntityNumber()).collect(Collectors.toSet());
			// Factor names come from current metadata rather than the stored field names.
			Map<String, String> nameMap = FahEntityMetaHelper.batchGetFactorNameMap(asstFactorNums);
			for (Map.Entry<String, FactorInfo> entry : factorList.entrySet()) {

				// 科目影响因素entity
				String factorKey = entry.getValue().getSrcEntityNumber();
				// 第一步 初始化科目影响因素
				model.setValue("ffactorkey", entry.getValue().getSrcEntityNumber(), row);
				model.setValue("ffactorname", nameMap.get(entry.getValue().getSrcEntityNumber()), row);
				if (factorMap.containsKey(factorKey)) {
					VchTplAcctFactorMap vchmapping = factorMap.get(factorKey);
					// The source field is written when the stored setting is flagged as a field or
					// has a source key. The mapping and expression are written in every case, and
					// a blank stored description is rebuilt from the expression against the source
					// entity type.
					if(vchmapping.isField() || StringUtils.isNotBlank(vchmapping.getSourceFieldKey())) {
						model.setValue("ffactorsource", vchmapping.getSourceFieldKey(), row);
					}
					model.setValue(Key_FieldMapping, vchmapping.getMapping(), row);
					model.setValue(ENTITY_EXP, vchmapping.getExpvalentity(), row);
					if(StringUtils.isEmptyEx(vchmapping.getExpdescentity())) {
						String expDesc=BuildTree.tranExpression(vchmapping.getExpvalentity(), this.getMainEntityType());
						model.setValue(ENTITY_EXP_DESC, expDesc,row);
					}else {
						model.setValue(ENTITY_EXP_DESC, vchmapping.getExpdescentity(),row);
					}
				} else {
					// 模板中未配置的影响因素，带出默认映射
					if (destSet.contains(entry.getValue().getSrcEntityNumber())) {
						String fieldMapDataStr = (String) getPageCache().get(FieldMapData_MAP);
						Map<String, Long> fieldMapData = SerializationUtils.fromJsonString(fieldMapDataStr,
								HashMap.class);
						model.setValue(Key_FieldMapping, fieldMapData.get(entry.getValue().getSrcEntityNumber()), row);
					}

				}
				row++;
			}
		} else if ("conditionexp".equalsIgnoreCase(sourceType)) {
			// 条件表达式设置
			VchTplAcccounts vchTplAcccounts = vchTempAccts.getVchTplAcccounts();
			// The stored account name is shown, and the account set JSON is cached under
			// CacheKey_acctJson; showVchAccout reads it from there when the user opens the account
			// set dialog.
			if(vchTplAcccounts != null) {
				this.getModel().setValue("expcondesc", vchTempAccts.getAcctName());
				FormShowParameter showParameter = this.getFormShowParameter();
				showParameter.setFormId(Key_Accountset);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				String vchTplAcccountsStr = SerializationUtils.toJsonString(vchTplAcccounts);
				showParameter.setCustomParam("vchacctset", vchTplAcccountsStr);
				this.getPageCache().put(CacheKey_acctJson, vchTplAcccountsStr);
				showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
				showParameter.getCustomParams().put("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
				showParameter.setCustomParam("accttableid", this.getView().getFormShowParameter().getCustomParam("accttableid"));
				showParameter.setCustomParam(CacheKey_OrgID, this.getView().getFormShowParameter().getCustomParam(CacheKey_OrgID));
				showParameter.getCustomParams().put("handinput", this.getPageCache().get("handinput"));
				showParameter.getCustomParams().put("accttablelist", this.getView().getFormShowParameter().getCustomParam("accttablelist"));
				CloseCallBack closeCallBack = new CloseCallBack(this, EXPCON_DESC);
				showParameter.setCloseCallBack(closeCallBack);
			}
		} else if( ("commonmapping".equalsIgnoreCase(sourceType) ) && (vchTempAccts.getFlexMappingId() != 0L) ) {
			// 通用映射编码
			long commonmappingid = vchTempAccts.getFlexMappingId();
			// Only a nonzero flex mapping id reaches this branch; the entry rows are rebuilt from
			// the mapping's current structure.
			model.setValue(Flex_CommonMapping, commonmappingid);
			if ( 0L != commonmappingid) {
				// 按映射配置回填分录
				this.setMainCommonEntryRowData(vchTempAccts);
			}
		}
	}

	/**
	 * Rebuilds the flex entry rows from the mapping's current input fields and overlays the stored
	 * settings by mapping type. A deleted mapping shows a tip and leaves the rows untouched; an
	 * empty stored list returns before any rows are cleared.
	 */
	private void setMainCommonEntryRowData(VchTplAccts vchTempAccts) {
		DynamicObject fieldMapping = null;
		// 映射关系已删除时提示重新配置
		boolean exists = QueryServiceHelper.exists("fah_valmap_typenew", vchTempAccts.getFlexMappingId());
		if(!exists) {
		getView().showTipNotification(ResManager.loadKDString("数据映射关系已不存在，请重新配置。", "VchAcctEdit_8", "fi-ai-formplugin", new Object[0]));
		return;
		}
		fieldMapping = BusinessDataServiceHelper.loadSingle(
				vchTempAccts.getFlexMappingId(), "fah_valmap_typenew");
		Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(fieldMapping.getLong("struc.id"));
		List<VchSingleFlexMapping> dataCol = vchTempAccts.getFlexMappingItem().getDataCol();
		if(dataCol.isEmpty())
		{
			return;
		}
		// Collectors.toMap throws IllegalStateException when two stored items share a mapping
		// type, so stored items must have distinct types.
		Map<Long, VchSingleFlexMapping> infoData = dataCol.stream().collect(Collectors.toMap(k->k.getMappingType(), v->v));

		// One row is created per current input field. A field with no stored setting gets only its
		// type and name and is logged, so a field added to the structure after saving appears
		// empty.
		getModel().deleteEntryData(Flex_Mapping_Entry);
		Iterator<Map.Entry<Long, FlexFieldCfg>> iterator = inputFlexProp.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, FlexFieldCfg> data = iterator.next();
			FlexFieldCfg value = data.getValue();
			VchSingleFlexMapping vchSingleFlexMapping = infoData.get(value.getId());
			int factorRow = getModel().createNewEntryRow(Flex_Mapping_Entry);
			getModel().setValue(Flex_MappingType, value.getId(), factorRow);
			getModel().setValue(Flex_MappingName, value.getName(), factorRow);
			// 模板中缺少该项配置时跳过
			if(vchSingleFlexMapping ==null)
			{
				logger.info("--DAP--errorsetMainCommonEntryRowData:---id:"+value.getId());
				continue;
			}
			getModel().setValue(Flex_MappingIsmustInput, vchSingleFlexMapping.isIsmustInput(), factorRow);
			getModel().setValue(Flex_MappingSourcefield, vchSingleFlexMapping.getSourceField(), factorRow);
			getModel().setValue(Flex_MappingExp, vchSingleFlexMapping.getMappingexp(), factorRow);
			// 补充行数据表达式描述信息
			if(StringUtils.isEmptyEx(vchSingleFlexMapping.getMappingexpstr())) {
				// A blank stored description is rebuilt by translating the expression against the
				// source entity type.
				String expDesc=BuildTree.tranExpression(vchSingleFlexMapping.getMappingexp(),this.getMainEntityType());
				getModel().setValue(Flex_MappingExpstr, expDesc,factorRow);
			}else {
				getModel().setValue(Flex_MappingExpstr, vchSingleFlexMapping.getMappingexpstr(),factorRow);
			}
		}

		//分录字段下拉精细化
		this.searchFlexComboItem();

	}

	/**
	 * Builds the value to return from the current form according to the source type. It returns
	 * null after showing a tip when a required choice is missing or invalid. Hand input is read
	 * from the page cache flag set in afterCreateNewData, not from the model.
	 */
	private VchTplAccts getVchTempAccts() {
		VchTplAccts vchTempAccts = new VchTplAccts();
		String sourcetype = (String) this.getModel().getValue("sourcetype");
		vchTempAccts.setSourcetype(sourcetype);
		boolean isHandInput = Boolean.parseBoolean((String) this.getPageCache().get("handinput"));
		if ("fix".equalsIgnoreCase(sourcetype)) {
			if (isHandInput) {
				String accoutNumber = this.getModel().getValue(ACCOUNTNUMBER) + "";
				if (StringUtils.isEmptyEx(accoutNumber)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请输入科目编码。", "VchAcctEdit_2", "fi-ai-formplugin", new Object[0]));
					return null;
				}

				// A hand-typed number is looked up in "bd_accountview" under the dialog's org. The
				// first match is used, and it must be a leaf account.
				QFilter filter = new QFilter("number", "=", accoutNumber);
				Long orgId = (Long) this.getModel().getValue("org_id");
				DynamicObjectCollection dynCollection = SysBasePropDataDaoImpl.queryBaseData("bd_accountview", orgId,
						"id,name,number,isleaf", filter.toArray());
				DynamicObject dyn = null;
				if (dynCollection != null && dynCollection.size() > 0) {
					dyn = dynCollection.get(0);
				}
				if (dyn == null) {
					this.getView().showTipNotification(ResManager.loadKDString("该组织下不存在此科目编码。", "VchAcctEdit_3",
							"fi-ai-formplugin", new Object[0]));
					return null;
				}

				// 非明细科目
				if (!"true".equals(dyn.getString("isleaf"))) {
					this.getView().showTipNotification(ResManager.loadKDString("该科目编码为非明细科目编码。", "VchAcctEdit_4",
							"fi-ai-formplugin", new Object[0]));
					return null;
				}
				vchTempAccts.setHandinput("1");
				// The display name is the number, a space, then the name; for example number
				// "1001" and name "Cash" give "1001 Cash".
				vchTempAccts.setAcctName(dyn.getString("number") + " " + dyn.getString("name"));
				vchTempAccts.setSourcetype(sourcetype);
				vchTempAccts.setAcctNumber(dyn.getString("number"));

			} else {
				// An empty account F7 leaves the constant id and name unset and still returns the
				// value.
				DynamicObject account = (DynamicObject) this.getModel().getValue("account");
				if (account != null) {
					vchTempAccts.setConstid(account.getLong("id"));
					vchTempAccts.setAcctName(account.getString("number") + " " + account.getString("name"));
				}

			}
		} else if ("mapping".equalsIgnoreCase(sourcetype)) {
			DynamicObject accountmap = (DynamicObject) this.getModel().getValue("accountmap");
			if (accountmap == null) {
				this.getView().showTipNotification(ResManager.loadKDString("该科目影响因素编码不存在。", "VchAcctEdit_5",
						"fi-ai-formplugin", new Object[0]));
				return null;
			}

			// Only rows with a factor key are saved. A row with a source field is saved as a field
			// factor and its expression is dropped; otherwise its expression and description are
			// saved. The mapping id is added whenever a field mapping is chosen on the row.
			vchTempAccts.setMappingid(accountmap.getLong("id"));
			vchTempAccts.setAcctName(accountmap.getString("name"));
			int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
			for (int row = 0; row < rowCount; ++row) {
				String factorKey = (String) this.getModel().getValue(Key_FFactorKey, row);
				String factorSource = (String) this.getModel().getValue(Key_FFactorSource, row);
				DynamicObject fieldMapping = (DynamicObject) this.getModel().getValue(Key_FieldMapping, row);
				if (StringUtils.isNotBlank(factorKey)) {
					VchTplAcctFactorMap factorMap = new VchTplAcctFactorMap();
					factorMap.setFactor(factorKey);

					if (StringUtils.isNotBlank(factorSource)) {
						factorMap.setSourceFieldKey(factorSource);
						factorMap.setField(true);
					}else {
						String entityexpval=(String)getModel().getValue(ENTITY_EXP,row);
						String entityexpdecs=(String)getModel().getValue(ENTITY_EXP_DESC,row);
						factorMap.setExpvalentity(entityexpval);
						factorMap.setExpdescentity(entityexpdecs);
					}
					if (fieldMapping != null) {
						factorMap.setMapping(fieldMapping.getLong("id"));
					}
					vchTempAccts.getFactorMaps().add(factorMap);
				}
			}
		} else if ("exp".equalsIgnoreCase(sourcetype)) {
			vchTempAccts.setExp((String) this.getModel().getValue(EXP));
			vchTempAccts.setAcctName((String) this.getModel().getValue(EXP_DESC));
		} else if ("conditionexp".equalsIgnoreCase(sourcetype)) {
			// The account set comes from EXP, which receiveAcctExpressionSet fills with the
			// returned VchReturnData JSON. When EXP is empty, the set from the incoming value is
			// reused, so confirming without reopening the account set dialog keeps it.
			vchTempAccts.setAcctName((String) this.getModel().getValue(EXPCON_DESC));
			String name = (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_acctsJson);
			VchTplAccts vchTempAcctsOld = new VchTplAccts();
			if(StringUtils.isNotBlank(name)) {
				vchTempAcctsOld = (VchTplAccts)SerializationUtils.fromJsonString(name, VchTplAccts.class);
			}
			//当前存在数据
			String expval = (String)this.getModel().getValue(EXP);
			if(!StringUtils.isEmptyEx(expval)) {
				VchReturnData returnData =
						(VchReturnData)SerializationUtils.fromJsonString(expval, VchReturnData.class);
				if(returnData != null) {
					vchTempAccts.setVchTplAcccounts(SerializationUtils.fromJsonString(returnData.getDataStr(), VchTplAcccounts.class));
				}
				//无expval 仅有acctJson 情况
			}else if(StringUtils.isNotBlank(name)) {
				vchTempAccts.setVchTplAcccounts(vchTempAcctsOld.getVchTplAcccounts());
			}
			// Only when hand input is true is "1" written; otherwise hand input is left unset.
			if (isHandInput) {
				vchTempAccts.setHandinput("1");
			}
		} else if("commonmapping".equalsIgnoreCase(sourcetype)){
			// Each flex entry row becomes one VchSingleFlexMapping tied to the mapping id. Rows
			// are copied as they are; checkFlexmappingEntry has already rejected typed rows that
			// have neither a source nor an expression.
			DynamicObject accountmap = (DynamicObject) this.getModel().getValue(Flex_CommonMapping);
			if(accountmap == null) {
				this.getView().showTipNotification(ResManager.loadKDString("通用映射编码不存在。", "VchAcctEdit_7", "fi-ai-formplugin", new Object[0]));
				return null;
			}
			vchTempAccts.setFlexMappingId(accountmap.getLong("id"));
			vchTempAccts.setAcctName(accountmap.getString("name"));
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Mapping_Entry);
			for(DynamicObject data : entryEntity) {
				VchSingleFlexMapping singleData = new VchSingleFlexMapping();
				singleData.setIsmustInput(data.getBoolean(Flex_MappingIsmustInput));
				singleData.setMappingexp(data.getString(Flex_MappingExp));
				singleData.setMappingexpstr(data.getString(Flex_MappingExpstr));
				singleData.setMappingName(data.getString(Flex_MappingName));
				singleData.setMappingType(data.getLong(Flex_MappingType));
				singleData.setParentIds(accountmap.getLong("id"));
				singleData.setSourceField(data.getString(Flex_MappingSourcefield));
				vchTempAccts.getFlexMappingItem().addDataCol(singleData);
			}
		}
		return vchTempAccts;
	}

	/**
	 * Reads every base data mapping row once and caches three JSON views of them for later
	 * handlers. Example: rows (dest X, factor A, id 5) and (dest X, factor B, id 7) give DestSet
	 * {X}, MappingMap {X: [A, B]} and FieldMapData {X: 7}, because the last row per destination
	 * wins. A null destination is added to DestSet but to neither map.
	 */
	private void loadMappingData() {
		//目的单据集
		Set<String> destSet = new HashSet<>(8);
		//目的单据=》关联映射
		Map<String, Set<String>> mappingMap = new HashMap<>(8);
		//目的单据=》关联映射单据DB
		Map<String, Long> fileMapData = new HashMap<>(8);
		// 获取映射表数据
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_basedatamapping",
				"id,mappingplugin,factorvalue,destbasedata.number", null, null);
		// try-with-resources closes the DataSet once iteration ends.
		try (DataSet d1 = ds;) {
			for (Row d : d1) {
				String destBaseData = d.getString("destbasedata.number");
				destSet.add(destBaseData);
				if (destBaseData != null) {
					Set<String> srcSet;
					if (mappingMap.get(destBaseData) != null) {
						srcSet = mappingMap.get(destBaseData);
					} else {
						srcSet = new HashSet<>(8);
						mappingMap.put(destBaseData, srcSet);
					}
					srcSet.add(d.getString("factorvalue"));
					fileMapData.put(destBaseData, d.getLong("id"));
				}
			}
		}
		getPageCache().put(DEST_SET, SerializationUtils.toJsonString(destSet));
		getPageCache().put(MAPPING_MAP, SerializationUtils.toJsonString(mappingMap));
		getPageCache().put(FieldMapData_MAP, SerializationUtils.toJsonString(fileMapData));
		//默认隐藏映射控件
		getView().setVisible(Boolean.FALSE, new String[] { Key_FieldMapping });
		// 业财映射系统参数
		if (!DapBuildVoucherCommonUtil.getAiSystemParamToOpenMappingType("dap")) {
			getView().setVisible(false, new String[] { "commonmapping" });
			getView().setVisible(false, new String[] { "advconap_factor1" });
		}
	}

	/**
	 * Keeps the form consistent after edits. Switching the source type resets fields, and changing
	 * the mapping rebuilds the factor rows. In both entries, a source field and an expression are
	 * kept mutually exclusive on the current row.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty prop = e.getProperty();
		ChangeData[] change = e.getChangeSet();
		IDataModel model=this.getModel();
		if (prop.getName().equals("sourcetype")) {
			String type = change[0].getNewValue().toString();
			Object booktypeObj = getView().getFormShowParameter().getCustomParam("booktypeid");
			Object accttableidObj = getView().getFormShowParameter().getCustomParam("accttableid");
			String booktypestr = (booktypeObj == null) ? "0" : booktypeObj.toString();
			String accttableidtr = (accttableidObj == null) ? "0" : accttableidObj.toString();
			// For a fixed account, hand input follows afterCreateNewData: accttableid is 0 or
			// absent, so booktypeid 3 with no accttableid gives true. The mapping pickers stay
			// hidden only when both ids are 0 or absent.
			boolean flag = "fix".equals(type) ? Long.parseLong(accttableidtr) == 0L
					: (Long.parseLong(booktypestr) == 0L && Long.parseLong(accttableidtr) == 0L);
			acctTypeChange(type, flag);
		} else if (prop.getName().equals("accountmap")) {
			// 判断科目影响因素是否有变化刷新
			if(change[0].getOldValue()!=change[0].getNewValue()) {
				// needRefresh is set before the refresh, so fillSourceFields, which consumes the
				// flag, may auto-select a single source field.
				getPageCache().put("needRefresh", "true");
			}
			refreshAcctFactorEntry();
		} else if(ENTITY_EXP_DESC.equals(prop.getName())) {
			// Setting an expression description clears the row's source field; clearing the
			// description also clears the expression, so the two stay empty together.
			if(StringUtils.isNotBlank((Object)change[0].getNewValue())) {
				int index=model.getEntryCurrentRowIndex(Key_FactorEntity);
				model.setValue(Key_FFactorSource, null,index);
			}else {
				int index=model.getEntryCurrentRowIndex(Key_FactorEntity);
				model.setValue(ENTITY_EXP, null,index);
				model.setValue(ENTITY_EXP_DESC, null,index);
			}
		} else if(Key_FFactorSource.equals(prop.getName()) || Key_FieldMapping.equals(prop.getName())) {
			// Choosing a source field or a field mapping drops the row's expression; a null new
			// value leaves it in place.
			if(change[0].getNewValue() != null) {
				int index=model.getEntryCurrentRowIndex(Key_FactorEntity);
				model.setValue(ENTITY_EXP, null,index);
				model.setValue(ENTITY_EXP_DESC, null,index);
			}
		}else if(Flex_CommonMapping.equals(prop.getName())) {
			// 通用映射编码代码获取
			DynamicObject newValue = (DynamicObject)change[0].getNewValue();
			// Any change of common mapping first clears the flex entry. A new mapping then gets
			// one blank row per input field, and its source field combo is rebuilt.
			if(newValue == null) {
				getModel().deleteEntryData(Flex_Mapping_Entry);
				return;
			}
			getModel().deleteEntryData(Flex_Mapping_Entry);
			Map<Long, FlexFieldCfg> inputFlexProp = FlexMappingCommonUtil.getInputFlexProp(newValue.getLong("struc.id"));
			Iterator<Map.Entry<Long, FlexFieldCfg>> iterator = inputFlexProp.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, FlexFieldCfg> data = iterator.next();
				FlexFieldCfg value = data.getValue();
				int factorRow = getModel().createNewEntryRow(Flex_Mapping_Entry);
				getModel().setValue(Flex_MappingType, value.getId(), factorRow);
				getModel().setValue(Flex_MappingName, value.getName(), factorRow);
			}
			searchFlexComboItem();
		}else if(Flex_MappingSourcefield.equals(prop.getName())) {
			// Same exclusivity for flex rows: a chosen source field clears the expression, a
			// nonblank description clears the source field, and a blank description clears both
			// expression fields.
			if(change[0].getNewValue() != null) {
				int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
				model.setValue(Flex_MappingExpstr, null,index);
				model.setValue(Flex_MappingExp, null,index);
			}
		}else if(Flex_MappingExpstr.equals(prop.getName())) {
			if(StringUtils.isNotBlank((Object)change[0].getNewValue())) {
				int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
				model.setValue(Flex_MappingSourcefield, null,index);
			}else {
				int index=model.getEntryCurrentRowIndex(Flex_Mapping_Entry);
				model.setValue(Flex_MappingExpstr, null,index);
				model.setValue(Flex_MappingExp, null,index);
			}
		}
	}

	/**
	 * Shows the controls of the chosen source type, hides the others, and clears their values
	 * together with the cached account set JSON, so switching types never carries values over.
	 * flag is the hand input flag: for "fix", true shows the number text field instead of the
	 * account F7; for "mapping" and "commonmapping", true hides the mapping F7. Unknown types
	 * change nothing.
	 */
	private void acctTypeChange(String type, boolean flag) {
		switch (type) {
		case "fix":
			this.getView().setVisible(!flag, new String[] { "account" });
			this.getView().setVisible(flag, new String[] { ACCOUNTNUMBER });
			this.getView().setVisible(Boolean.FALSE, new String[] { Flex_CommonMapping,"advconap_factor1","accountmap", "advconap_factor", EXP_DESC,EXPCON_DESC });
			this.getModel().setValue("accountmap", null);
			this.getModel().setValue(EXP_DESC, null);
			this.getModel().setValue(EXPCON_DESC, null);
			this.getModel().setValue(Flex_CommonMapping, null);
			this.getPageCache().remove(CacheKey_acctJson);
			break;
		case "mapping":
			this.getView().setVisible(!flag, new String[] { "accountmap" });
			this.getModel().getValue("org");
			// 仅有一个可用科目影响因素时自动带出
			BasedataEdit edit = (BasedataEdit)this.getControl("accountmap");
			QFilter filter = edit.getQFilter();
			QFilter enableFilter = new QFilter("enable","=","1");
			// At most two keys are fetched, which is enough to tell one enabled mapping from
			// several. Exactly one is selected automatically; zero or two leave the field as it
			// is.
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("ai_accountmaptype",new QFilter[]{filter,enableFilter},null, 2);
			if (ids.size()==1){
				this.getModel().setValue("accountmap", ids.get(0));
			}
			this.getView().setVisible(Boolean.TRUE, new String[] { "advconap_factor" });
			this.getView().setVisible(Boolean.FALSE, new String[] { Flex_CommonMapping,"advconap_factor1","account", EXP_DESC, EXPCON_DESC, ACCOUNTNUMBER });
			this.getModel().setValue("account", null);
			this.getModel().setValue(ACCOUNTNUMBER, null);
			this.getModel().setValue(EXP_DESC, null);
			this.getModel().setValue(EXPCON_DESC,null);
			this.getModel().setValue(Flex_CommonMapping, null);
			this.getPageCache().remove(CacheKey_acctJson);
			break;
		case "exp":
			this.getView().setVisible(Boolean.FALSE, new String[] { "account",Flex_CommonMapping,"advconap_factor1", "accountmap", "advconap_factor", EXPCON_DESC, ACCOUNTNUMBER });
			this.getView().setVisible(Boolean.TRUE, new String[] { EXP_DESC });
			this.getModel().setValue("account", null);
			this.getModel().setValue(ACCOUNTNUMBER, null);
			this.getModel().setValue(EXP_DESC, null);
			this.getModel().setValue("accountmap", null);
			this.getModel().setValue(EXP, null);
			this.getModel().setValue(EXPCON_DESC,null);
			this.getModel().setValue(Flex_CommonMapping, null);
			this.getPageCache().remove(CacheKey_acctJson);
			break;
		case "conditionexp":
			this.getView().setVisible(Boolean.FALSE, new String[] { "account",Flex_CommonMapping, "advconap_factor1","accountmap", "advconap_factor", EXP_DESC, ACCOUNTNUMBER });
			this.getView().setVisible(Boolean.TRUE, new String[] { EXPCON_DESC });
			this.getModel().setValue("account", null);
			this.getModel().setValue(EXP_DESC, null);
			this.getModel().setValue("accountmap", null);
			this.getModel().setValue(EXPCON_DESC, null);
			this.getModel().setValue(EXP, null);
			this.getModel().setValue(Flex_CommonMapping, null);
			this.getPageCache().remove(CacheKey_acctJson);
			break;
		case "commonmapping":
			this.getView().setVisible(!flag, new String[] { Flex_CommonMapping });
			this.getModel().getValue("org");
			// 仅有一个可用映射时自动带出
			BasedataEdit edit1 = (BasedataEdit)this.getControl(Flex_CommonMapping);
			QFilter filter1 = edit1.getQFilter();
			QFilter enableFilter1 = new QFilter("enable","=","1");
			// Same single-candidate auto-selection for the common mapping field, using that
			// field's F7 filter.
			List<Object> ids1 = QueryServiceHelper.queryPrimaryKeys("fah_valmap_typenew",new QFilter[]{filter1,enableFilter1},null, 2);
			if (ids1.size()==1){
				this.getModel().setValue(Flex_CommonMapping, ids1.get(0));
			}
			this.getView().setVisible(Boolean.TRUE, new String[] { "advconap_factor1" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "accountmap","account", EXP_DESC, EXPCON_DESC, "advconap_factor", ACCOUNTNUMBER });
			this.getModel().setValue("account", null);
			this.getModel().setValue(ACCOUNTNUMBER, null);
			this.getModel().setValue(EXP_DESC, null);
			this.getModel().setValue(EXPCON_DESC, null);
			this.getModel().setValue("accountmap", null);
			this.getPageCache().remove(CacheKey_acctJson);
			break;
		default:
			break;
		}
	}

	/**
	 * Restricts the account F7 to leaf accounts of the given chart of accounts.
	 */
	private void changeAccountFiler(Long accttableid, Long orgid) {
		QFilter qFilter = new QFilter("accounttable", "=", accttableid);
		qFilter = qFilter.and(new QFilter("isleaf", "=", Boolean.TRUE));
		BasedataEdit acct = (BasedataEdit)this.getControl("account");
		acct.setQFilter(qFilter);
	}


	/**
	 * 刷新科目影响因素
	 */
	private void refreshAcctFactorEntry() {

		// 获取科目影响因素
		Map<String, String> entities = getAcctFactorFromAcctMapping();
		// Syncs the factor rows with the mapping now in accountmap: rows whose key the mapping
		// lacks are deleted, rows it still has are kept, and new factors are appended. entityKeys
		// is the live key set of entities, so removeAll below also removes those entries from the
		// map, and the append loop sees only new factors. Example: mapping {A, B, C} and rows A,
		// D: D is deleted, A kept, B and C appended.
		Set<String> entityKeys = entities.keySet();
		IDataModel model = this.getModel();
		//是否需要刷新科目影响因素下拉
		boolean needRefresh=false;
		int count = model.getEntryRowCount("factorentity");
		List<Integer> toDeletetRows = new ArrayList<>();
		// 默认隐藏映射值控件
		getView().setVisible(Boolean.FALSE, new String[] { Key_FieldMapping});
		// 在entity中删除已不存在的的行
		for (int i = 0; i < count; i++) {
			// Indices are collected first and deleted in one call, so removing rows does not shift
			// the indices still being checked.
			DynamicObject factor = model.getEntryRowEntity("factorentity", i);
			String factorKey = factor.getString(Key_FFactorKey);
			if (!entityKeys.contains(factorKey)) {
				toDeletetRows.add(i);
			}
		}
		if (toDeletetRows.size() > 0) {
			int[] deleteIdx = new int[toDeletetRows.size()];
			int i = 0;
			for (int e : toDeletetRows) {
				deleteIdx[i++] = e;
			}
			model.deleteEntryRows("factorentity", deleteIdx);
			needRefresh=true;
		}
		Set<String> factorEntities = getFactorEntryEntityIds();
		String destSetStr, fieldMapDataStr;
		entityKeys.removeAll(factorEntities);
		// getProperty and show map column if necessary
		destSetStr = getPageCache().get(DEST_SET);
		Set<String> destSet = SerializationUtils.fromJsonString(destSetStr, HashSet.class);
		//已存在科目影响因素并且在映射表中
		for (String entity : factorEntities) {
			// The field mapping column is shown when any kept or new factor is a destination in
			// DestSet. New destination factors also get the default mapping id from FieldMapData.
			if (destSet.contains(entity)) {
				getView().setVisible(Boolean.TRUE, new String[] { Key_FieldMapping });
			}

		}
		//新增尚未存在的科目影响因素行
		for (Map.Entry<String, String> ety : entities.entrySet()) {
			int factorRow = getModel().createNewEntryRow(Key_FactorEntity);
			getModel().setValue(Key_FFactorKey, ety.getKey(), factorRow);
			getModel().setValue(Key_FFactorName, ety.getValue(), factorRow);
			//目的单据是否已存在我们的业务集合中
			if (destSet.contains(ety.getKey())) {
				getView().setVisible(Boolean.TRUE, new String[] { Key_FieldMapping });
				fieldMapDataStr = (String) getPageCache().get(FieldMapData_MAP);
				Map<String, Long> fieldMapData = SerializationUtils.fromJsonString(fieldMapDataStr, HashMap.class);
				getModel().setValue(Key_FieldMapping, fieldMapData.get(ety.getKey()), factorRow);
			}
			needRefresh=true;

		}
		// Source field items are rebuilt only when rows were deleted or added.
		if(needRefresh) {
			// 带来源字段值参照的控件是否要加影响因素
			fillSourceFields();
		}
	}

	// end refreshAcctFactorEntry

	/**
	 * 获取科目影响因素列表
	 * @return Map<String,String>
	 */
	private Map<String, String> getAcctFactorFromAcctMapping() {
		// Reads factor entity id to field name from the selected mapping's fieldmapentry and
		// returns an empty map when no mapping is selected. As a side effect, it records each
		// factor's datatype in sourceTypeMap.
		Map<String, String> factorMap = new HashMap<>();
		// 获取科目影响因素
		DynamicObject acctMapping = (DynamicObject) this.getModel().getValue("accountmap");
		if (acctMapping != null ) {
			DynamicObjectCollection fieldMapEntry = acctMapping.getDynamicObjectCollection("fieldmapentry");
			if (fieldMapEntry != null) {
				for (DynamicObject mapEntry : fieldMapEntry) {
					factorMap.put(mapEntry.getString("entityid"), mapEntry.getString("fieldname"));
					//记录当前的辅助字段或基础资料
					sourceTypeMap.put(mapEntry.getString("entityid"), mapEntry.getString("datatype"));
				}
			}
		}
		return factorMap;
	}

	/**
	 * get entity-ids of factorentity
	 * @return all ids
	 */
	private Set<String> getFactorEntryEntityIds() {
		// Collects the non-empty factor keys currently in the factor entry; blank rows are
		// skipped.
		int rowCount = this.getModel().getEntryRowCount(Key_FactorEntity);
		Set<String> entityIds = new HashSet<>(rowCount);
		for (int row = 0; row < rowCount; ++row) {
			String factorKey = (String) this.getModel().getValue(Key_FFactorKey, row);
			if (StringUtils.isNotEmptyEx(factorKey)) {
				entityIds.add(factorKey);
			}
		}
		return entityIds;
	}

	/**
	 * Builds the entity ids whose fields may be chosen as factor sources: the factor keys, the
	 * factor values mapped to them in MappingMap, and the assistant data detail entity when any of
	 * them has datatype "1". The needRefresh flag is read and removed here, so auto-selection
	 * happens only on the first call after a mapping change.
	 */
	private void fillSourceFields() {
		// 科目影响因素关联对象的辅助资料也需要加进去
		Set<String> entityIds = this.getFactorEntryEntityIds();
		Set<String> temp = new HashSet<>();
		// 映射关系以JSON形式缓存，需反序列化
		Map<String, Set<String>> mappingMap = SerializationUtils.fromJsonString(getPageCache().get(MAPPING_MAP), HashMap.class);
		for (String e : entityIds) {
			Object ids = mappingMap.get(e);
			if (ids != null) {
				temp.addAll(mappingMap.get(e));
			}
		}
		entityIds.addAll(temp);

		Set<String> assEntityIDs = new HashSet<String>();
		// sourceTypeMap is filled from the current mapping when no earlier call has filled it.
		if(sourceTypeMap.size() == 0) {
			this.getAcctFactorFromAcctMapping();
		}
		for (String e : entityIds) {
			String sourceType=sourceTypeMap.get(e);
			//辅助字段
			if(StringUtils.isNotEmptyEx(sourceType) && "1".equals(sourceType)) {
				assEntityIDs.add(e);
			}
		}
		if(assEntityIDs.size()>0) {
			entityIds.add("bos_assistantdata_detail");
		}

		//是否需要刷新科目影响因素
		String needRefresh=getPageCache().get("needRefresh");
		getPageCache().remove("needRefresh");
		if(StringUtils.isNotBlank(needRefresh)) {
			//来源字段下拉重新加载
			this.searchComboItem(entityIds, Key_FFactorSource, true);
		}else {
			this.searchComboItem(entityIds, Key_FFactorSource, false);
		}
	}

	/**
	 * 多种来源的属性下拉框
	 * @param entityIds 单据体值
	 */
	private void searchComboItem(Set<String> entityIds, String key, boolean isAutoSetValue) {
		// Replaces the combo items of key with properties drawn from the source entity and the
		// given entities; nothing happens without a source bill.
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
		if (StringUtils.isBlank(sourceBill)) {
			return;
		}
		Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
		MainEntityType srcMainEntityType = this.getMainEntityType();
		List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, srcMainEntityType, true, true, true);
		ComboEdit fieldEditor = this.getView().getControl(key);
		fieldEditor.setComboItems(items);
		// 如果只有一条 直接选择
		int setDefValSize=2;
		// With auto-selection on and exactly two items built, the item at index 1 is selected and
		// written to the model; for example, items [p, q] select q, while three items select
		// nothing.
		if (items.size() == setDefValSize && isAutoSetValue) {
			fieldEditor.selectedStore(items.get(setDefValSize-1));
			getModel().setValue(key,items.get(setDefValSize-1).getValue());
		}
	}

	/**
	 * 分录字段下拉精细化
	 */
	private void searchFlexComboItem() {
		// Derives, by data type, the entities whose fields fit the common mapping's input fields.
		// Base props add their referenced entity; assist props add the assistant detail entity and
		// their type id; account tables add "bd_accountview"; string and value set fields add
		// nothing; dimension fields are resolved below. Nothing happens when no common mapping is
		// chosen.
		Object Mapping = getModel().getValue(Flex_CommonMapping);
		if(Mapping != null) {
			//获取业财映射下属分录
			Map<Long, FlexFieldCfg> flexProp = FlexMappingCommonUtil.getInputFlexProp(((DynamicObject)Mapping).getLong("struc.id"));
			Set<String> entityIds = new HashSet<>(flexProp.size());
			Set<String> flexNumber = new HashSet<>(flexProp.size());

			for(FlexFieldCfg fcg : flexProp.values()) {
				DataValueTypeEnum dataType = fcg.getDataType();
				if(DataValueTypeEnum.BaseProp == dataType) {
					entityIds.add(fcg.getRefEntity());
				}else if(DataValueTypeEnum.AssistProp == dataType) {
					entityIds.add("bos_assistantdata_detail");
					entityIds.add(fcg.getRefTypeId().toString());
				}else if(DataValueTypeEnum.String == dataType || DataValueTypeEnum.FahValueSet == dataType) {
					continue;
				}else if(DataValueTypeEnum.Kingdee_AccountTable == dataType) {
					entityIds.add("bd_accountview");
				}else if(DataValueTypeEnum.Kingdee_AcctAssistDim == dataType) {
					flexNumber.add(fcg.getRefFieldNum());
				}
			}

			//2:辅助项目	 1:业务单据
			if(!flexNumber.isEmpty()) {
				// Dimension numbers are looked up in "bd_asstacttype". valuetype "1" adds the
				// value source entity's primary key, "2" adds the assistant type and the assistant
				// detail entity, and other values add nothing.
				DynamicObjectCollection query = QueryServiceHelper.query("bd_asstacttype","valuetype,valuesource,assistanttype",new QFilter("number","in",flexNumber).toArray());
				if(!query.isEmpty()) {
					for(DynamicObject dobj : query) {
						Object valuetype = dobj.get("valuetype");
						if("1".equals(valuetype)) {
							String sourceBillName = dobj.getDynamicObject("valuesource").getPkValue().toString();
							entityIds.add(sourceBillName);
						}else if("2".equals(valuetype)) {
							entityIds.add(dobj.getString("assistanttype"));
							entityIds.add("bos_assistantdata_detail");
						}
					}
				}
			}
			// Auto-selection is on here, so a single candidate is written into the flex source
			// field.
			searchComboItem(entityIds, Flex_MappingSourcefield, true);
		}

	}

	/**
	 * Returns the error for the first flex row that has a mapping type but neither a source field
	 * nor an expression; returns null when every row passes or the entry is empty.
	 */
	private String checkFlexmappingEntry() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(Flex_Mapping_Entry);
		for(DynamicObject entry : entryEntity) {
			Object mappingType = entry.get(Flex_MappingType);
			Object mappingExp = entry.get(Flex_MappingExp);
			Object mappingSourceField = entry.get(Flex_MappingSourcefield);
			if(StringUtils.isNotBlank(mappingType)&&(StringUtils.isBlank(mappingSourceField))
					&&(StringUtils.isBlank(mappingExp))) {
				return  ResManager.loadKDString("请检查业财映射数据来源，映射关系的来源字段或者表达式不可为空。", "VchAcctEdit_6", "fi-ai-formplugin", new Object[0]);
			}
		}
		return null;
	}

	/**
	 * Resolves the source entity type. For event sources, "sourcebill" is parsed as a numeric id,
	 * and a non-numeric value throws NumberFormatException; otherwise it is an entity number.
	 * "isevent" counts as true when it is Boolean true or the String "true"; any other value,
	 * including null, counts as false.
	 */
	private MainEntityType getMainEntityType() {
		String sourceBill =(String) getView().getFormShowParameter().getCustomParam("sourcebill");
		Object isEvent= getView().getFormShowParameter().getCustomParam("isevent");
		boolean isevent = isEvent instanceof String?Boolean.parseBoolean((String)isEvent):(isEvent instanceof Boolean?(Boolean)isEvent:false);
		MainEntityType mainType;
		if(isevent) {
			mainType= AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
		}else {
			mainType= EntityMetadataCache.getDataEntityType(sourceBill);
		}
		return mainType;
	}
}
