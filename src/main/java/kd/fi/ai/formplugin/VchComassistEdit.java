/*
 * Drives a modal dialog that edits the common dimensions of a voucher template. Each row of the
 * asstitemsubentry grid picks a bd_comassist record plus one way of getting its value: a bill
 * field, a fixed value configuration, or a formula. afterCreateNewData rebuilds the rows from the
 * fcomassist JSON and fills the page cache, which the click handlers, the child forms and
 * closedCallBack then read. In that cache each CommonAssistItem is stored as JSON under its
 * value-source string. The bill-field combo comes from a recursive walk over the source entity's
 * properties and is rebuilt whenever the chosen dimensions change. On OK the rows are validated,
 * turned into a VchTplComAssist and returned to the parent form.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchComAssistEntryInfo;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.event.AiEventProp;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Implements BeforeF7SelectListener so the comassistf7 picker can hide dimensions already chosen
 * and send its selection back through closedCallBack.
 */
public class VchComassistEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(VchComassistEdit.class);

	/**
	 * 实体属性类别中匹配到的基础资料标识
	 */
	private HashSet<String> set = new HashSet<>(16);

	/**
	 * 非字段集合缓存
	 */
	protected static final String NON_FIELDS = "nonFields";
	/**
	 * Key of the formula field. It is also the page-cache key of the serialized field tree and the
	 * close-callback action id of the formula form, so these three uses must stay equal.
	 */
	protected static final String COMASSISTEXP = "asstfieldexpdesc";
	/**
	 * Prefix of the page-cache key that holds the raw configuration returned for a row; the row
	 * index is appended, so row 2 uses asstJson2.
	 */
	protected static final String CacheKey_asstJson = "asstJson";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Registering here is what makes beforeF7Select run for the dimension picker; without it
		// neither the already-chosen filter nor the write-back callback is installed.
		BasedataEdit commonAssist = getView().getControl("comassistf7");
		commonAssist.addBeforeF7SelectListener(this);

		// 增加点击监听：取值配置、字段取值、确定、取消
		addClickListeners("asstexpdesc", "asstfieldexpdesc", "btnok", "btncancel");
	}

	/**
	 * 加载公共维度
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IPageCache pageCache = this.getPageCache();
		// fcomassist carries the previously saved VchTplComAssist as JSON; when it is blank or has
		// no entries, no rows are created.
		String str = (String) this.getView().getFormShowParameter().getCustomParam("fcomassist");// fcomassist为json字符串数据
		// billEntityNumber is an entity number for bills, or a numeric event class id when isevent
		// is true, as the Long.valueOf calls below require.
		String billName = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");// billname为调用页面的标识

		EntryProp asstItemEntryProp = (EntryProp) this.getModel().getDataEntityType().getProperty("asstitemsubentry");
		// Collects the entity identifiers that the saved dimensions draw values from; it seeds the
		// bill-field combo items below.
		Set<String> entrys = new HashSet<>(8);
		// 公共辅助项对象移到缓存中
		Map<String, String> ComAssistCache = new HashMap<String, String>(2);

		VchTplComAssist vchTplComAssist = null;
		// 如果辅助属性存在值的话
		boolean hasExistData = false;

		if (StringUtils.isNotBlank(str)) {
			vchTplComAssist = SerializationUtils.fromJsonString(str, VchTplComAssist.class);
			List<VchComAssistEntryInfo> itemClassMaps = vchTplComAssist.getItemClassMaps();
			hasExistData = !itemClassMaps.isEmpty();
		}

		if (hasExistData) {
			List<VchComAssistEntryInfo> itemClassMaps = vchTplComAssist.getItemClassMaps();
			for (VchComAssistEntryInfo vcae : itemClassMaps) {
				// 构造辅助项实体
				CommonAssistItem cai = vcae.getComAssist();
				// 新建分录行
				DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());
				// Any exception inside this block is only logged, and the row is still appended
				// below with whatever was set before the failure. For example, a null value source
				// fails at the first put and yields an empty row.
				try {
					ComAssistCache.put(cai.getValuesource().toString(),
							SerializationUtils.toJsonString(cai));
					String valuesourcetype = cai.getValuesourcetype();

					// Type 1 dimensions take values from a base data entity named by the value
					// source; when no id was saved, the first bd_comassist whose valuesource
					// matches is used.
					if (valuesourcetype.equals("1")) {
						if (cai.getValuesource() != null) {
							entrys.add(cai.getValuesource().toString());
							if ("bos_adminorg".equals(cai.getValuesource().toString())) {
								entrys.add("bos_org");
							}
							if (cai.getId() == null) {
								DynamicObject[] comassists = BusinessDataServiceHelper.load("bd_comassist",
										"id,number,name,valuetype,valuesource,assistanttype", new QFilter[] {
												new QFilter("valuesource.id", "=", cai.getValuesource()) });
								if (comassists != null && comassists.length > 0) {
									DynamicObject comAssistDO = comassists[0];
									newRow.set("comassistf7", comAssistDO);
									newRow.set("comassistid", comAssistDO.get("id"));
								}
							}
						}
					} else if (valuesourcetype.equals("2")) {
						// Type 2 dimensions take values from assistant data, so bill fields must
						// reference the assistant data detail entity; here the saved value source
						// is the assistant type id.
						entrys.add("bos_assistantdata_detail");
						if (cai.getId() == null) {
							DynamicObject[] comassists = BusinessDataServiceHelper.load("bd_comassist",
 							"id,number,name,valuetype,valuesource,assistanttype", new QFilter[] {
									new QFilter("assistanttype.id", "=", Long.valueOf(cai.getValuesource().toString())) });
							if (comassists != null && comassists.length > 0) {
								DynamicObject comAssistDO = comassists[0];
								newRow.set("comassistf7", comAssistDO);
								newRow.set("comassistid", comAssistDO.get("id"));
							}
						}
					}

					// A saved id wins over the lookups above: it is copied to the row and, if the
					// record still loads, used as the F7 value.
					if (cai.getId() != null) {
						newRow.set("comassistid", cai.getId());
						DynamicObject comAssistDO = BusinessDataServiceHelper.loadSingle(cai.getId(),
								"bd_comassist");
						if (comAssistDO != null) {
							newRow.set("comassistf7", comAssistDO);
						}
					}
					// The saved value-mode fields are copied back unchanged, so a row can restore
					// a bill field, a fixed configuration or a formula.
					newRow.set("comassistsource", cai.getValuesource());
					newRow.set("comassistname", cai.getComassistname());
					newRow.set("asstbillfield", vcae.getComAssistItem());
					newRow.set("asstexpdesc", vcae.getComAssistdesc());
					newRow.set("asstfixed", vcae.getComAsst());
					newRow.set("asstfieldexpdesc", vcae.getExpdesc());
					newRow.set("asstfieldexp", vcae.getExp());

				} catch (Exception exp) {
					logger.error(exp);
				}
				getModel().createNewEntryRow("asstitemsubentry", newRow);
			}
		}

		List<ComboItem> items = new ArrayList<>();
		// A missing or text isevent counts as false unless it reads "true", as in VchAcctEdit.
		boolean isevent = Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
		if (!isevent) {
			items = buildPropComboItems(entrys,
					(MainEntityType) MetadataServiceHelper.getDataEntityType(billName));
		} else {
			// Event sources resolve their metadata by event class id rather than by entity number.
			items = buildPropComboItems(entrys, AiEventMetaUtil.getEntityType(Long.valueOf(billName)));
		}
		// The combo items are cached so getCurrComAssistInfo can later find the caption of the
		// chosen field.
		ComAssistCache.put("comassistitems", SerializationUtils.toJsonString(items));
		ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("asstbillfield");
		fieldEditor.setComboItems(items);
		// Single write of all staged entries; the value-source keys are what the child-form
		// openers and getCurrComAssistInfo look up.
		pageCache.put(ComAssistCache);
		
		// The field tree for the formula and configuration forms is built from the same source
		// entity, resolved the same way as above.
		String sourceBill = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		if (StringUtils.isNotBlank(sourceBill)) {
			MainEntityType srcMainEntityType = null;
			if (isevent) {
				srcMainEntityType = (MainEntityType) AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
			} else {
				srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
			}
			fillAcctItemExprFields(srcMainEntityType);
		}
	}

	/**
	 * Builds the formula field tree of the source entity, including entry fields and ids, and
	 * caches it as JSON under COMASSISTEXP, with the non-field list cached under NON_FIELDS. With
	 * no entity the tree entry is an empty string, which the child forms then receive as their
	 * treenodes.
	 */
	protected void fillAcctItemExprFields(MainEntityType srcMainET) {
		if (srcMainET == null) {
			getPageCache().put(COMASSISTEXP, "");
		} else {
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainET);
			option.setReadEntryEntity(true);
			option.setExprType(ExpressionType.Formula);
			option.setIncludeID(true);

			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
			getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));

			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);

			getPageCache().put(COMASSISTEXP, toJson);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change is read, so the handler assumes one row changes per event; the row
		// index comes from that change, not from the focused row.
		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();
		int currentRow = data.getRowIndex();
		// 根据不同的字段，触发不同的事件处理
		if (propName.equals("comassistf7")) { // 公共辅助项F7
			DynamicObject newValue = (DynamicObject) data.getNewValue();
			if (newValue != null) {
				String name = newValue.getString("name");
				String valuetype = newValue.getString("valuetype");
				String valuesource = "";
				// The value source is the base data entity's key for type 1 and the assistant
				// type's key for type 2; any other type leaves it empty, so that item is cached
				// under the empty key.
				if ("1".equals(valuetype)) {
					DynamicObject vs = newValue.getDynamicObject("valuesource");
					valuesource = vs != null ? vs.getPkValue().toString() : "";
				} else if ("2".equals(valuetype)) {
					DynamicObject at = newValue.getDynamicObject("assistanttype");
					valuesource = at != null ? at.getPkValue().toString() : "";
				}
				this.getModel().setValue("comassistid", newValue.getLong("id"), currentRow);
				this.getModel().setValue("comassistname", name, currentRow);
				this.getModel().setValue("comassistsource", valuesource, currentRow);
				// The item's sequence is the 1-based row number; row index 0 gives 1.
				CommonAssistItem cai = new CommonAssistItem(valuetype,
						newValue.getString("number"), name, valuesource, false, false,
						currentRow + 1, false);
				cai.setId(newValue.getLong("id"));
				this.getPageCache().put(valuesource, SerializationUtils.toJsonString(cai));
			} else {
				this.getModel().setValue("comassistname", "", currentRow);
				this.getModel().setValue("comassistsource", "", currentRow);
			}
			// Runs after both setting and clearing, so the bill-field combo always matches the
			// dimensions now in the grid.
			fillCommonAsstSourceFields();
		} else if (propName.equals("asstbillfield")) {// 单据字段
			if (data.getNewValue() != null) {
				this.getModel().setValue("asstexpdesc", null, currentRow);
				this.getModel().setValue("asstfixed", null, currentRow);
				this.getModel().setValue("asstfieldexpdesc", null, currentRow);
				this.getModel().setValue("asstfieldexp", null, currentRow);
			}
		}
	}

	/**
	 * Rebuilds the bill-field combo from the current rows instead of the saved data. It sets the
	 * control's items and refreshes the comassistitems page-cache entry.
	 */
	public void fillCommonAsstSourceFields() {
		String billName = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		Set<String> entityIds = getCommonAsstEntityIds();
		List<ComboItem> items = new ArrayList<>();
		boolean isEvent = Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("isevent")+"");
		if (!isEvent) {
			items = buildPropComboItems(entityIds, (MainEntityType)MetadataServiceHelper.getDataEntityType(billName));
		} else {
			items = buildPropComboItems(entityIds, AiEventMetaUtil.getEntityType(Long.valueOf(billName)));
		}

		ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("asstbillfield");
		fieldEditor.setComboItems(items);
		this.getPageCache().put("comassistitems", SerializationUtils.toJsonString(items));
	}

	/**
	 * Maps each chosen dimension to the entity identifier that bill fields must reference: the
	 * value source's number for type 1, the assistant data detail entity for type 2. Rows without
	 * an F7 value are skipped.
	 */
	public Set<String> getCommonAsstEntityIds() {
		Set<String> entityIds = new HashSet<>();
		DynamicObjectCollection assts = this.getModel().getEntryEntity("asstitemsubentry");
		for (DynamicObject asst : assts) {
			DynamicObject comAssistF7 = asst.getDynamicObject("comassistf7");
			if (comAssistF7 != null) {
				String valueType = comAssistF7.getString("valuetype");
				if (valueType.equals("1")) {
					String number = comAssistF7.getDynamicObject("valuesource").getString("number");
					entityIds.add(number);
					// Admin organizations also accept plain organization fields, so both
					// identifiers are matched.
					if ("bos_adminorg".equals(number)) {
						entityIds.add("bos_org");
					}
				} else if (valueType.equals("2")) {
					entityIds.add("bos_assistantdata_detail");
				}
			}
		}
		return entityIds;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		// OK validates first and stops at the first error. It then builds the result and lets
		// EntityFieldUtil.validateDiffEntry check it before anything is returned.
		if (ctlSource.getKey().equalsIgnoreCase("btnok")) {
			// 先校验，只让确定.
			String errMsg = validateEntries();
			if (StringUtils.isNotBlank(errMsg)) {
				this.getView().showTipNotification(errMsg);
				return;
			}
			// 获取值
			VchTplComAssist result = getCurrComAssistInfo();
			// 退出前校验
			String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(result, currentFormId, entitynumber,
					cacheValue);
			// Only a passing check returns data and closes; a failed check with no message leaves
			// the dialog open without a notice.
			if (returnData.isStatus()) {
				this.getView().returnDataToParent(returnData.getDataStr());
				this.getView().close();
			} else if (!returnData.isStatus() && StringUtils.isNotEmptyEx(returnData.getMessage())) {
				this.getView().showTipNotification(returnData.getMessage());
			}
		} else if (ctlSource.getKey().equalsIgnoreCase("btncancel")) {
			this.getView().close();
		} else if (ctlSource.getKey().equalsIgnoreCase("asstexpdesc")) { // 公共维度取值配置
			showComAssistSetForm();
		} else if (ctlSource.getKey().equalsIgnoreCase(COMASSISTEXP)) { // 公共维度字段取值
			showFormulaForm();
		}
	}

	/**
	 * 校验分录录入，不弹提示. 只要有一个录入问题，都不给保存
	 * 
	 * @return 错误信息，无错误时为空串
	 */
	private String validateEntries() {
		DynamicObjectCollection entries = this.getModel().getEntryEntity("asstitemsubentry");
		if (entries.isEmpty()) {
			return "";
		}

		// Value sources seen so far. If two rows share one source, the duplicate error names the
		// second row's dimension; rows with a null source share the empty key.
		Set<String> seenSources = new HashSet<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			// Messages use 1-based row numbers, so index 0 is reported as row 1.
			int rowNum = i + 1;

			// 1. 公共辅助项必填（F7 有值）
			DynamicObject f7Val = entry.getDynamicObject("comassistf7");
			if (f7Val == null) {
				return String.format(ResManager.loadKDString("第%1$s行未选择公共维度，请选择后再确定。","VchComassistEdit_0", "fi-ai-formplugin", new Object[0]), rowNum);
			}

			// 2. 取值方式必填，3 个字段至少一个有值
			Object asstbillfield = entry.get("asstbillfield");
			Object asstexpdesc = entry.get("asstexpdesc");
			Object asstfieldexpdesc = entry.get("asstfieldexpdesc");
			// Any one of the three mode fields satisfies this check; which one wins is decided in
			// getCurrComAssistInfo.
			boolean hasValue = StringUtils.isNotBlank(asstbillfield)
				|| StringUtils.isNotBlank(asstexpdesc)
				|| StringUtils.isNotBlank(asstfieldexpdesc);
			if (!hasValue) {
				String dimName = entry.getString("comassistname");
				return String.format(ResManager.loadKDString("公共维度“%1$s”（第%2$s行）未配置取值方式，请填写后再确定。","VchComassistEdit_1", "fi-ai-formplugin", new Object[0]), dimName, rowNum);
			}

			// 3. 防重复添加
			Object source = entry.get("comassistsource");
			String sourceKey = source != null ? source.toString() : "";
			if (!seenSources.add(sourceKey)) {
				String dimName = entry.getString("comassistname");
				return String.format(ResManager.loadKDString("公共维度“%1$s”已重复添加，不允许重复配置。","VchComassistEdit_2", "fi-ai-formplugin", new Object[0]), dimName);
			}
		}

		return "";
	}

	/**
	 * 获取当前界面的值
	 * 
	 * @return
	 */
	private VchTplComAssist getCurrComAssistInfo() {
		VchTplComAssist result = new VchTplComAssist();
		IPageCache pageCache = this.getPageCache();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("asstitemsubentry");
		// 循环获取
		if (entryEntity.isEmpty()) {
			// An empty grid yields a result with no entries.
			return result;
		}

		for (DynamicObject entry : entryEntity) {
			Object comassistsource = entry.get("comassistsource");
			// The row's CommonAssistItem is read from the page cache by its value source. If
			// deserialization yields null, the entry is still added below with a null dimension.
			String commonAssistItemstr = pageCache.get(comassistsource.toString());
			CommonAssistItem commonAssistItem = SerializationUtils.fromJsonString(commonAssistItemstr,
					CommonAssistItem.class);
			if (commonAssistItem != null) {
				// 安全设置comassistid，避免NumberFormatException
				Object comassistidVal = entry.get("comassistid");
				// The grid's id overrides the cached one; a blank or non-numeric id keeps the
				// cached id.
				if (comassistidVal != null && !comassistidVal.toString().trim().isEmpty()) {
					try {
						commonAssistItem.setId(Long.parseLong(comassistidVal.toString().trim()));
					} catch (NumberFormatException ignored) {
						// 数据异常时忽略 id，不阻断保存流程
					}
				}
			}

			VchComAssistEntryInfo vai = new VchComAssistEntryInfo();
			vai.setComAssist(commonAssistItem);

			Object asstbillfield = entry.get("asstbillfield");
			Object asstexpdesc = entry.get("asstexpdesc");
			Object asstfixed = entry.get("asstfixed");
			Object asstfieldexpdesc = entry.get("asstfieldexpdesc");
			Object asstfieldexp = entry.get("asstfieldexp");

			// Modes are tried in a fixed order: bill field gives type 2, fixed configuration type
			// 1, formula type 3. A row with several filled keeps only the first, and a row with
			// none is added without a type.
			if (StringUtils.isNotBlank(asstbillfield)) {// 单据字段
				vai.setType("2");
				vai.setComAssistItem(asstbillfield.toString());
				String comboItemCacheStr = pageCache.get("comassistitems");
				// The cached combo list comes back as plain maps, so value and caption are read by
				// key; the caption map is keyed by the current language string.
				List comboItemCache = SerializationUtils.fromJsonString(comboItemCacheStr, List.class);
				for (Object ci : comboItemCache) {
					LinkedHashMap data = (LinkedHashMap) ci;
					if (asstbillfield.equals(data.get("value"))) {
						Object caption = data.get("caption");
						if (StringUtils.isNotBlank(caption)) {
							LinkedHashMap captioncol = (LinkedHashMap) caption;
							String key = Lang.get().toString();
							Object ctname = captioncol.get(key);
							vai.setComAssistItemdesc(ctname.toString());
						}
					}
				}
			} else if (StringUtils.isNotBlank(asstexpdesc)) {// 公共维度取值配置
				vai.setType("1");
				// asstfixed holds the raw configuration JSON returned by the configuration form.
				vai.setComAsst(asstfixed.toString());
				vai.setComAssistdesc(asstexpdesc.toString());
			} else if (StringUtils.isNotBlank(asstfieldexpdesc)) {// 公共维度字段取值
				vai.setType("3");
				vai.setExpdesc(asstfieldexpdesc.toString());
				vai.setExp(asstfieldexp.toString());
			}
			result.addItemClass(vai);
		}

		return result;
	}

	// 公共维度字段取值
	private void showFormulaForm() {
		// Opens ai_formula modally for the current row, passing its formula and description, the
		// cached dimension item, the field tree, the non-field list and the function types. The
		// result arrives in closedCallBack under COMASSISTEXP.
		FormShowParameter showParameter = new FormShowParameter();
		IPageCache pageCache = this.getPageCache();

		showParameter.setFormId("ai_formula");

		int rowIndex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
		String expression = (String) this.getModel().getValue("asstfieldexp", rowIndex);
		String descFldValue = (String) this.getModel().getValue("asstfieldexpdesc", rowIndex);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);// 设置公式
		LocaleString description = new LocaleString();
		// The description is stored only under the current language.
		description.put(Lang.get().toString(), descFldValue);
		exprObj.setDescription(description);
		String formulaJson = SerializationUtils.toJsonString(exprObj);// 将数据转json，传递至子界面

		// 传递公共维度类型
		Object key = this.getModel().getValue("comassistsource", rowIndex);
		// The dimension item is looked up by the row's value source, the same key propertyChanged
		// and afterCreateNewData write.
		String commonAssistItem = pageCache.get(key.toString());
		showParameter.setCustomParam("commonAssistItem", commonAssistItem);

		showParameter.getCustomParams().put("formula", formulaJson);
		showParameter.getCustomParams().put("treenodes", getPageCache().get(COMASSISTEXP));
		// 非单据树日期、序号等字段集合
		showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS));
		CacheBuildTree.setBuild(showParameter, getPageCache());
		String sourceBill = (String) getView().getFormShowParameter().getCustomParam("billEntityNumber");
		boolean isevent = Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam("isevent")+"");
		if (StringUtils.isNotBlank(sourceBill)) {
			showParameter.getCustomParams().put("entitynumber", sourceBill);
			// event is the string true for event-based sources and an empty string otherwise.
			showParameter.getCustomParams().put("event", isevent ? "true" : "");
			showParameter.getCustomParams().put("build", sourceBill);
		}
		// Function types are serialized once per page and then reused from the page cache; the
		// event set is used for event sources, otherwise the type set.
		String funcsXML = getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isevent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		showParameter.setCustomParam("ai_button_key", "ai_formula-" + COMASSISTEXP);

		showParameter.setCloseCallBack(new CloseCallBack(this, COMASSISTEXP));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		getView().showForm(showParameter);
	}

	// 公共维度取值配置
	private void showComAssistSetForm() {
		// Opens ai_comassistset modally for the current row. It passes the row's fixed
		// configuration and index, the cached dimension item, the field tree, and the parent's
		// account table, org, isevent and template cache key. The result arrives in closedCallBack
		// under asstexpdesc.
		FormShowParameter showParameter = new FormShowParameter();
		IPageCache pageCache = this.getPageCache();
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.setCustomParam("billEntityNumber", sourceBill);
		showParameter.setCustomParam("entitynumber", sourceBill);
		showParameter.setCustomParam("sourcebill", sourceBill);
		showParameter.setFormId("ai_comassistset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 公共维度取值配置公式编辑需要公共维度数据行，故此处传入行号
		int subindex = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
		Object asstfixed = this.getModel().getValue("asstfixed", subindex);
		showParameter.setCustomParam("asstfixed", asstfixed);

		// 传递公共维度类型
		Object key = this.getModel().getValue("comassistsource", subindex);
		String commonAssistItem = pageCache.get(key.toString());
		showParameter.setCustomParam("treenodes", getPageCache().get(COMASSISTEXP));
		// 非单据树日期、序号等字段集合
		showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS));
		showParameter.setCustomParam("accounttableid",
				this.getView().getFormShowParameter().getCustomParam("accounttableid"));
		showParameter.setCustomParam("orgId", this.getView().getFormShowParameter().getCustomParam("orgId"));
		showParameter.setCustomParam("commonAssistItem", commonAssistItem);

		showParameter.setCustomParam("index", subindex);
		// 传递参数 方案的isevent
		showParameter.setCustomParam("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));

		CacheBuildTree.setBuild(showParameter, getPageCache());
		// 传递原界面的按钮标识
		showParameter.setCustomParam("ai_button_key",
				this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
		// 从原界面传递模板缓存标识
		showParameter.setCustomParam("ai_vchtemplatecachekey",
				this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "asstexpdesc");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * 子界面回传值
	 * 
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("asstexpdesc".equalsIgnoreCase(actionId)) {/* 配置公共维度返回值 */
			// With no return data the row is left untouched.
			if (closedCallBackEvent.getReturnData() != null) {
				String returnData = (String) closedCallBackEvent.getReturnData();
				int row = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
				// A blank return string clears the fixed configuration and its description.
				if (StringUtils.isBlank(returnData)) {
					this.getModel().setValue("asstexpdesc", "", row);
					this.getModel().setValue("asstfixed", "", row);
				} else {
					VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnData,
							VchReturnData.class);
					// The returned data string is itself JSON of a VchTplAgrss whose items
					// describe the configuration.
					VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(retData.getDataStr(),
							VchTplAgrss.class);
					// 缓存方案的内容
					getPageCache().put(CacheKey_asstJson + row, retData.getDataStr());
					if (vchTplAgrss.getItems().isEmpty()) {
						this.getModel().setValue("asstexpdesc", "", row);
						this.getModel().setValue("asstfixed", "", row);
					} else {
						// The description joins, with a slash, the names of the items that have
						// one; names A, empty and B give A/B.
						StringBuilder desp = new StringBuilder();
						int i = 0;
						for (VchTplAgrs vchTplAgrs : vchTplAgrss.getItems()) {
							if (StringUtils.isEmptyEx(vchTplAgrs.getAsstName())) {
								continue;
							}
							if (i > 0) {
								desp.append('/');
							}
							desp.append(vchTplAgrs.getAsstName());
							i += 1;
						}
						this.getModel().setValue("asstexpdesc", desp.toString(), row);
						this.getModel().setValue("asstfixed", retData.getDataStr(), row);
						// 清空其他取值方式
						this.getModel().setValue("asstbillfield", null, row);
						this.getModel().setValue("asstfieldexpdesc", null, row);
						this.getModel().setValue("asstfieldexp", null, row);
					}
				}
			}
		} else if (COMASSISTEXP.equalsIgnoreCase(actionId)) {/* 公共维度字段取值返回值 */
			if (closedCallBackEvent.getReturnData() != null) {
				String returnData = (String) closedCallBackEvent.getReturnData();
				int row = this.getModel().getEntryCurrentRowIndex("asstitemsubentry");
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnData,
						VchReturnData.class);
				// The returned data string is a VchTplExpression whose expression and description
				// fill the formula fields.
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplExpression.class);

				this.getModel().setValue("asstfieldexp", filterObj.getExpression(), row);// 设置公式
				// An empty description falls back to the expression's translation text.
				String desp = filterObj.getDescription().toString();// 设置公式翻译
				if (StringUtils.isEmptyEx(desp)) {
					desp = filterObj.getExprTran();
				}
				this.getModel().setValue("asstfieldexpdesc", desp, row);

				// 清空其他取值方式
				this.getModel().setValue("asstexpdesc", null, row);
				this.getModel().setValue("asstfixed", null, row);
				this.getModel().setValue("asstbillfield", null, row);
			}
		} else if ("comassistf7_writeBack".equals(actionId)) {/* 回写F7选择结果 */
			// The picker returns either a selected-row collection, whose first row's key is taken,
			// or a plain key value. A missing or zero key clears the F7.
			if (closedCallBackEvent.getReturnData() != null
					&& StringUtils.isNotBlank(closedCallBackEvent.getReturnData() + "")) {
				Long assistsId = 0L;
				if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection newVals = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
					assistsId = newVals.isEmpty() ? 0L : Long.parseLong(newVals.get(0).getPrimaryKeyValue() + "");
				} else {
					Object newVals = closedCallBackEvent.getReturnData();
					assistsId = newVals == null ? 0L : Long.parseLong(String.valueOf(newVals));
				}
				// 未选中数据时清空
				this.getModel().setValue("comassistf7", assistsId == 0L ? null : (Long) assistsId);
				// Refreshes the grid so the written values show.
				this.getView().updateView("asstitemsubentry");
			}
		}
	}

	/**
	 * Builds the bill-field combo. It starts with a blank item so the field can be cleared, then
	 * adds every base data field of the source entity, its entries and one level of referenced
	 * base data whose target is in entityIds.
	 */
	protected List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType srcMainEntityType) {
		List<ComboItem> items = new ArrayList<>();

		// 添加一个空白行
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		// Top-level call: no parent name or key, and both referenced base data and sub-entries are
		// searched.
		set.clear();
		searchBDField(entityIds, (EntityType) srcMainEntityType, items, null, null, true, true);
		
		// 去除重复的值
		if (items.size() > 1) {
			// This local set shadows the field. Walking backward keeps the last item of each
			// value, so values '', a, b, a become '', b, a.
			HashSet<String> set = new HashSet<String>(items.size());
			for (int i = items.size() - 1; i >= 0; i--) {
				if (!set.add((String) ((ComboItem) items.get(i)).getValue())) {
					items.remove(i);
				}
			}
		}

		return items;
	}

	/**
	 * 用于实体类型
	 */
	protected void searchBDFieldSecond(Set<String> entityIds, EntityType entityType, List<ComboItem> items,
			String parentName, String parentKey, boolean searchSubEntity, boolean searchSubEntry, String typePropName) {
		// 实体类型不需要考虑子表了，一定是基础资料
		for (IDataEntityProperty prop : entityType.getProperties()) {
			// Finds the property named by the item class prop's type property and records in the
			// set field each of its base entity ids that entityIds also contains. The property is
			// cast to ItemClassTypeProp, so the name must refer to one.
			if (typePropName.equals(prop.getName())) {
				ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
				for (String typeId : typeProp.getBaseEntityIds()) {
					if (entityIds.contains(typeId)) {
						set.add(typeId);
					}
				}
			}
		}
	}

	/**
	 * 递归搜索基础资料字段
	 * 
	 * @param entityIds        匹配的实体identifier，可能有一个或多个
	 * @param entityType       待搜索的实体类型
	 * @param items            搜索的结果输出行
	 * @param parentName       上级属性的显示名称
	 * @param parentKey        上级属性的名称，用于输出属性的value值
	 * @param searchSubEntity  是否搜索子实体字段
	 * @param searchSubEntry   是否搜索子表
	 */
	protected void searchBDField(Set<String> entityIds, EntityType entityType, List<ComboItem> items, String parentName,
			String parentKey, boolean searchSubEntity, boolean searchSubEntry) {
		for (IDataEntityProperty prop : entityType.getProperties()) {
			// An item class prop first has its type property scanned, so the set field holds the
			// matching ids before the base data branch below reads it.
			if (prop instanceof ItemClassProp) {//针对实体属性的对象
				ItemClassProp ItemClassProp1 = (ItemClassProp) prop;//单一实体属性
				String typePropName = ItemClassProp1.getTypePropName();//实体属性的类别
				searchBDFieldSecond(entityIds, entityType, items, parentName, parentKey, searchSubEntity, searchSubEntry,
						typePropName);
			}
			// A sub-entry is skipped when searchSubEntry is false, and a plain entry is skipped
			// below the top level, that is, when parentKey is set.
			if (prop instanceof EntryProp) {// 分录和子表，不支持循环到分录，但是可以再上面找一次
				if ((prop instanceof SubEntryProp && !searchSubEntry)
						|| (!(prop instanceof SubEntryProp) && parentKey != null)) {
					// 嵌套了的子表不遍历，嵌套为父亲为子表或者实体属性
					continue;
				}
				EntityType subEntityType = ((EntryProp) prop).getItemType();
				String parentKeySub = null;
				// Top-level entries keep a null key, so their fields get bare names as values and
				// captions prefixed by the entry's name: a material field in entry Details gives
				// value material and caption Details.Material.
				String parentNameSub = subEntityType.getDisplayName().toString();

				if (prop instanceof SubEntryProp) {// 界面显示字段中文名【子分字段中文】，属性名【父属性-子属性】
					// A sub-entry's key is its parent entry's name plus its own, joined by a dot,
					// and its caption is appended to the parent caption.
					parentKeySub = prop.getParent().getName() + "." + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				} else if (parentKey != null) {// 再套一层，去掉实体类型名，以免啰嗦
					parentKeySub = parentKey + "." + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				}
				// Entry contents are searched with referenced base data allowed and the same
				// sub-entry setting.
				searchBDField(entityIds, subEntityType, items, parentNameSub, parentKeySub, true, searchSubEntry);
				continue;
			} else if (prop instanceof BasedataProp) {
				// Only fields with an alias are offered or searched further.
				if (StringUtils.isBlank(prop.getAlias())) {
					continue;
				}
				BasedataProp bdProp = (BasedataProp) prop;
				String parentNameNext;
				if (StringUtils.isEmptyEx(parentName)) {// 顶级属性界面显示无上级中文
					parentNameNext = bdProp.getDisplayName().toString();
				} else { // 非顶级属性，显示【上级中文.本属性中文】
					StringBuilder sbName = new StringBuilder();
					sbName.append(parentName).append('.').append(bdProp.getDisplayName());
					parentNameNext = sbName.toString();
				}

				// An item class field produces one item per id in the set field that entityIds
				// contains. Those items share one value and caption, and the dedup in
				// buildPropComboItems leaves only one.
				if (prop instanceof ItemClassProp && StringUtils.isNotEmptyEx(prop.getAlias())) {
					if (set != null && set.size() > 0) {
						for (String s : set) {
							if (entityIds.contains(s)) {
								ComboItem item = new ComboItem();
								if (parentKey != null) {
									item.setValue(parentKey + "." + bdProp.getName());
								} else {
									item.setValue(bdProp.getName());
								}
								if (parentName != null) {
									item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
								} else {
									StringBuilder sbName = new StringBuilder();
									sbName.append(entityType.getDisplayName()).append('.')
											.append(bdProp.getDisplayName());
									parentNameNext = sbName.toString();
									item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
								}
								items.add(item);
							}
						}
					}
					continue;
				} else if (entityIds.contains(bdProp.getBaseEntityId()) && StringUtils.isNotEmptyEx(prop.getAlias())) {
					ComboItem item = new ComboItem();
					if (parentKey != null) {// 上级属性名+我的属性名
						item.setValue(parentKey + "." + bdProp.getName());
					} else {// 直接属性获取值
						item.setValue(bdProp.getName());
					}
					if (parentName != null) {// 两级属性显示【上级多语.本属性多语】
						item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
					} else {// 一级属性，显示实体名+本属性名
						// At the top level the caption is the entity's display name plus the
						// field's, such as Sales Order.Customer.
						StringBuilder sbName = new StringBuilder();
						sbName.append(entityType.getDisplayName()).append('.').append(bdProp.getDisplayName());
						parentNameNext = sbName.toString();
						item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
					}
					items.add(item);
					continue;
				} else if (searchSubEntity && !(bdProp instanceof FlexProp)/* 排除辅助资料扩展维度字段 */) {
					// 非一致，递归一次，搜索基础资料的子实体字段
					if (bdProp instanceof AiEventProp) {// 动态添加的字段
						bdProp.getName();
						// Event fields resolve their entity through the ai_eventclass record whose
						// number equals the complex type name; without such a record the field is
						// skipped.
						DynamicObject one = QueryServiceHelper.queryOne("ai_eventclass", "id",
								new QFilter("number", "=", bdProp.getComplexType().getName()).toArray());
						if (one == null)
							continue;
						// The nested call passes false for both flags, so only one base data hop
						// is searched. For example, a customer field whose group field targets a
						// wanted entity yields customer.group.
						searchBDField(entityIds, AiEventMetaUtil.getEntityType(one.get("id")), items, parentNameNext,
								bdProp.getName(), false, false);
					} else {
						// Other fields recurse into the referenced entity's metadata, with the
						// field name as the key prefix.
						searchBDField(entityIds, EntityMetadataCache.getDataEntityType(bdProp.getComplexType().getName()),
								items, parentNameNext, bdProp.getName(), false, false);
					}
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		if ("comassistf7".equals(fieldKey)) {
			// Numbers of dimensions already in the grid are excluded from the picker;
			// validateEntries still checks for duplicate sources on OK.
			ArrayList<Object> comNumList = new ArrayList<Object>(2);
			DynamicObjectCollection dync = this.getModel().getEntryEntity("asstitemsubentry");
			for (DynamicObject item : dync) {
				DynamicObject filterParam = (DynamicObject) item.getDynamicObject("comassistf7");
				if (filterParam != null) {
					comNumList.add(filterParam.getString("number"));
				}
			}

			if (!comNumList.isEmpty()) { // 当前已选中数据过滤掉
				QFilter f = new QFilter("number", "not in", comNumList);
				e.getCustomQFilters().add(f);
			}

			// 设置回调，选择后回写公共维度
			ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
			// The picker's result comes back through the comassistf7_writeBack branch of
			// closedCallBack.
			parameter.setCloseCallBack(new CloseCallBack(this, "comassistf7_writeBack"));
		}
	}
}
