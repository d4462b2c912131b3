/*
 * Drives a dialog where the user picks how a dynamic field gets its value: a fixed value, a source
 * bill field, an expression, a mapping, a relation, a reference field, a preset system field or a
 * condition. initPageData restores a saved setting into the page cache or model, then showOptions
 * and selectDefaultTab decide which tabs appear and which one opens first. The show*Form methods
 * open child forms whose close callback ids are the tab keys, so closedCallBack can store each
 * returned result in the page cache under that same key. returnDataToParent reads the tab named by
 * the "currentTab" cache entry and packs that tab's stored data into a Base64
 * DynamicExtractFieldValueSet for the parent.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.PresetSysFieldEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcComType;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Stateless holder of static helpers; every piece of state lives in the caller's page cache, data
 * model or show parameters.
 */
public class FahDynGetValueN4Util {

	/**
	 * Control key of the OK button on a child page; clickChildPage_OK passes that control as the
	 * source of the event it fires.
	 */
	public final static String KEY_BTNOK = "btnok";

	public final static String KEY_BTNCANCEL = "btncancel";

	/**
	 * Page-cache key that holds the key of the selected tab; returnDataToParent turns it into an
	 * ExtractTypeEnum through getEnumByTab.
	 */
	public final static String currentTab = "currentTab";
	/**
	 * 固定值
	 */
	public final static String xx_fix_field_0 = "xx_fix_field_0";

	/**
	 * 来源字段
	 */
	public final static String xx_source_field_1 = "xx_source_field_1";
	/**
	 * 表达式
	 */
	public final static String xx_expression_2 = "xx_expression_2";
	/**
	 * 映射
	 */
	public final static String xx_mapping_3 = "xx_mapping_3";


	/**
	 * 页签值
	 */
	public final static String xx_relation_8 = "xx_relation_8";

	/**
	 * 页签值
	 */
	public final static String xx_ref_field_9 = "xx_ref_field_9";

	/**
	 * 预置系统字段
	 */
	public final static String xx_presetsysfield_10 = "xx_presetsysfield_10";

	/**
	 * 页签值
	 */
	public final static String xx_condition_11 = "xx_condition_11";

	/**
	 * 所有页签
	 */
	public final static String[] OPTION_FIELDS = new String[]{xx_fix_field_0, xx_source_field_1, xx_expression_2, xx_mapping_3, xx_relation_8, xx_ref_field_9, xx_presetsysfield_10, xx_condition_11};

	/**
	 * The *_desc keys name page-cache entries that hold the readable text for each tab's stored
	 * value; closedCallBack writes them and returnDataToParent returns some of them as dynFldDesc.
	 */
	public final static String xx_fix_field_desc = "xx_fix_field_desc";

	public final static String xx_source_field_desc = "xx_source_field_desc";

	public final static String xx_expression_desc = "xx_expression_desc";

	public final static String xx_mapping_desc = "xx_mapping_desc";

	/**
	 * Model field that shows the relation description; showRelationContent sets it, and sets it to
	 * null when the source page and field match no known case.
	 */
	public final static String xx_logic = "xx_logic";

	/**
	 * Combo field holding the chosen reference field; showReferenceFieldContent fills its items
	 * and returnDataToParent reads its value.
	 */
	public final static String xx_reference_field = "xx_reference_field";

	/**
	 * Combo field holding the preset system field code; showPresetSysFieldContent fills its items
	 * and gives it a default value.
	 */
	public final static String xx_preset_sys_field = "xx_preset_sys_field";

	/**
	 * Model field holding the selected condition; closedCallBack sets it to an id, and
	 * returnDataToParent reads it back as a DynamicObject to get its id and name.
	 */
	public final static String xx_condition_extract = "xx_condition_extract";


	/**
	 * Page-cache key for a JSON map from reference-field combo value to caption, built by
	 * showReferenceFieldContent so returnDataToParent can find a description without the combo
	 * control.
	 */
	public final static String KEY_refFieldIdNameMap = "refFieldIdNameMap";

	/**
	 * 打开选单据条件弹窗
	 *
	 * @param plugin
	 * @param actionId
	 * @param pageCache
	 * @param pkId
	 * @param showParameter
	 * @param listShowParameter
	 */
	public static void filterCondition(IFormPlugin plugin, String actionId, IPageCache pageCache, Long pkId, FormShowParameter showParameter, ListShowParameter listShowParameter) {
		//参数传入
		listShowParameter.setCustomParam("dyn_param", showParameter.getCustomParam("dyn_param"));
		// The list page gets the same context parameters the current dialog received, so the
		// condition picker sees the same target field and rule page.
		listShowParameter.setCustomParam("condition_usage", showParameter.getCustomParam("condition_usage"));
		listShowParameter.setCustomParam("dyn_param_target_field", showParameter.getCustomParam("dyn_param_target_field"));
		listShowParameter.setCustomParam("dyn_param_target_field_asst_id", showParameter.getCustomParam("dyn_param_target_field_asst_id"));
		listShowParameter.setCustomParam("DYN_PARAM_acctRulePageId", showParameter.getCustomParam("DYN_PARAM_acctRulePageId"));
		listShowParameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", showParameter.getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));

		// The selected condition comes back through the plugin's close callback under actionId,
		// which closedCallBack routes by that id.
		listShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		//动态表单id
		listShowParameter.setFormId("fah_condition_f7");
		//禁止多选
		listShowParameter.setMultiSelect(false);
		//设置过滤条件
		String dyn_param = (String) showParameter.getCustomParam("dyn_param");
		// With no dyn_param the method returns here, so the list opens with callback, form id and
		// single selection set, but without the bill/entry filter and without a preselected row.
		if (StringUtils.isEmpty(dyn_param)) {
			return;
		}
		// dyn_param is a JSON object of strings; only the source bill type and the entry that
		// holds the amount are used here.
		@SuppressWarnings("unchecked") Map<String, String> dynParam = SerializationUtils.fromJsonString(dyn_param, Map.class);
		String billType = dynParam.get("RefField_srcBillType");
		String amountEntryNum = dynParam.get("RefField_srcBillEntry");
		// 过滤-》 筛选单据
		List<String> entryNumList = new ArrayList<>();
		entryNumList.add(billType);
		// When the amount entry is not the bill header, its entity name and, for a sub-entry, its
		// parent entry are added too, so conditions defined at any level on that path match; for
		// bill B with sub-entry E2 under E1 the list becomes [B, E2, E1].
		if (!Objects.equals(billType, amountEntryNum)) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
			EntityType entityType = dataEntityType.getAllEntities().get(amountEntryNum);
			entryNumList.add(entityType.getName());
			if (entityType instanceof SubEntryType) {
				entryNumList.add(entityType.getParent().getName());
			}
		}
		// Final filter: srcentry in the collected names AND srcbill equals the bill type AND usage
		// equals the condition_usage parameter.
		QFilter entryFilter = new QFilter("srcentry", "in", entryNumList);
		entryFilter.and("srcbill", "=" ,billType);

		String usageEnumCode = (String)showParameter.getCustomParam("condition_usage");
		entryFilter.and("usage", "=", usageEnumCode);

		String srcModel = (String) showParameter.getCustomParam("SOURCE_MODEL");
		// An explicit non-zero pkId wins for preselection; otherwise the first branch of the saved
		// SOURCE_MODEL is used, but only when that branch is a condition extract whose text value
		// converts to a non-zero Long id.
		if (null != pkId && 0 != pkId) {
			listShowParameter.setSelectedRow(pkId);
		} else if (StringUtils.isNotEmpty(srcModel)) {
			DynamicExtractFieldValueSetData model = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(srcModel);
			if (null != model && CollectionUtils.isNotEmpty(model.getFieldValueSetList())) {
				DynamicExtractFieldValueSet valueSet = model.getFieldValueSetList().get(0);
				if (null != valueSet && ExtractTypeEnum.CONDITION_EXTRACT == valueSet.getGetValueType()) {
					Long pk = ObjectConverterFactory.getLong(valueSet.getTextValue());
					if (null != pk && 0 != pk) {
						listShowParameter.setSelectedRow(pk);
					}
				}
			}
		}
		// The filter is applied only on this path, after the preselection, because the early
		// return above skips it when dyn_param is empty.
		listShowParameter.getListFilterParameter().setFilter(entryFilter);
	}

	/**
	 * 点击子页面的确定按钮
	 *
	 * @param view
	 */
	public static boolean clickChildPage_OK(IFormView view, boolean checkSettingEnable) {
		// child_page_id is the page id of the embedded child form; without it there is nothing to
		// confirm, and the method returns true.
		String childPageId = (String) view.getPageCache().get("child_page_id");
		if (StringUtils.isNotEmpty(childPageId)) {
			IFormView childView = view.getView(childPageId);
			// 尝试获取子页面上的动态设置功能插件
			FormViewPluginProxy plugInProxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
			IFahDynSetting dynSetting = null;
			if (plugInProxy != null) {
				for (IFormPlugin plugin : plugInProxy.getPlugIns()) {
					if (plugin instanceof IFahDynSetting) {
						dynSetting = (IFahDynSetting) plugin;
						break;
					}
				}
			}
			// 调用确定按钮的动作
			if (dynSetting != null) {
				// Validation runs only when checkSettingEnable is true; a non-empty message is
				// shown on the parent view, and false tells the caller to stop before the child's
				// OK logic runs.
				String msg = checkSettingEnable ? dynSetting.checkSetting() : null;
				if (StringUtils.isNotEmpty(msg)) {
					view.showTipNotification(msg);
					return false;
				}
				// The child's OK button control becomes the event source, so click_OK runs as if
				// that button had been pressed.
				Button targetButton = childView.getControl(KEY_BTNOK);
				EventObject evt = new EventObject(targetButton);
				dynSetting.click_OK(evt);
				return true;
			}
		}
		// Also returns true when the child has no IFahDynSetting plugin, so callers treat a plain
		// child page as confirmed.
		return true;
	}

	/**
	 * 返回数据给父页面
	 *
	 * @param view
	 */
	public static void returnDataToParent(IFormView view) {
		IPageCache pageCache = view.getPageCache();
		IDataModel model = view.getModel();
		FormShowParameter showParameter = view.getFormShowParameter();
		// Result map passed to the parent; it stays empty unless a non-blank value is found for
		// the current tab.
		Map<String, Object> result = new HashMap<>(3);
		DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();
		// A new id is drawn on every call, even when nothing is returned; mapping entries below
		// reuse it as their parent id.
		long valId = DBServiceHelper.genLongIds("fah_dyn_extfld_val", 1)[0];
		fieldValue.setId(valId);
		// sourcePageId, when present, must be a numeric string because it is parsed as the rule id
		// with Long.parseLong.
		Object sourcePageId = view.getFormShowParameter().getCustomParam("sourcePageId");
		if (null != sourcePageId) {
			fieldValue.setRuleId(Long.parseLong(sourcePageId.toString()));
		}

		// 加载动态取值字段配置
		DynamicExtractFieldCfg dynExtFieldCfg = loadDynamicExtractFieldCfg(pageCache, showParameter);
		if (null != dynExtFieldCfg) {
			fieldValue.setDynExtFieldCfg(dynExtFieldCfg);
		}
		// Without a current tab, or with an unknown tab key, the method returns before
		// view.returnDataToParent, so the parent receives no result at all.
		String curTab = (String) pageCache.get(currentTab);
		ExtractTypeEnum valSetTypeEnum = getEnumByTab(curTab);
		if (null == valSetTypeEnum) {
			return;
		}
		fieldValue.setGetValueType(valSetTypeEnum);
		String dynFldDesc = null;
		String fieldDataStr = null;
		ConstantValue fieldData = null;
		switch (valSetTypeEnum) {
			case CONSTANT_VALUE:
				// The fixed-value tab caches a ConstantValue as JSON; the raw JSON is kept as
				// constantValue, and the decoded value is also copied into the typed slot that
				// matches its data type.
				fieldDataStr = pageCache.get(xx_fix_field_0);
				if (StringUtils.isNotBlank(fieldDataStr)) {
					fieldValue.setConstantValue(fieldDataStr);
					fieldData = SerializationUtils.fromJsonString(fieldDataStr, ConstantValue.class);
					Object dataValue = fieldData.getValue();
					if (null != dataValue) {
						// 按数据类型设置取值
						DataValueTypeEnum typeEnum = fieldData.getDataType();
						switch (typeEnum) {
							case Date:
								Date date = null;
								try {
									// Dates must match DateUtil.getLongFormat; a parse failure
									// becomes a KDBizException that aborts the return.
									date = DateUtil.getLongFormat().parse(dataValue.toString());
								} catch (ParseException e) {
									throw new KDBizException("date parse error");
								}
								fieldValue.setDateValue(date);
								break;
							case BaseProp:
								// For base data the text slot holds the base data entity number,
								// while refPropValue holds the selected record id parsed from the
								// value.
								fieldValue.setTextValue(fieldData.getBaseProp());
								fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));

								fieldValue.setBaseProp(fieldData.getBaseProp());
								break;
							case AssistProp:
								// For assist data the text slot holds the assist group id, the
								// base prop is fixed to the assistant data detail entity, and
								// refPropValue again holds the chosen record id.
								if (fieldData.getAssistProp() != null) {
									fieldValue.setTextValue(String.valueOf(fieldData.getAssistProp()));
									fieldValue.setAssistProp(fieldData.getAssistProp());
									fieldValue.setBaseProp("bos_assistantdata_detail");
								}
								fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
								break;
							// Integers are stored as longs in refPropValue, so the value text must
							// parse as a long or the call throws.
							case Int:
								fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
								break;
							case Bool:
							// Bool, String and Decimal values all go into the text slot as their
							// string form.
							case String:
							case Decimal:
								fieldValue.setTextValue(dataValue.toString());
								break;
							default:
								break;
						}
						// The description prefers the ConstantValue name, such as a base data
						// display name, and falls back to the raw value's text.
						dynFldDesc = null == fieldData.getName() ? dataValue.toString() : fieldData.getName();
					}
				}
				break;
			case SOURCE_FIELD:
				// The source field key and its description come from the cache entries that
				// closedCallBack filled from the field tree.
				fieldDataStr = pageCache.get(xx_source_field_1);
				fieldValue.setTextValue(fieldDataStr);
				dynFldDesc = pageCache.get(xx_source_field_desc);
				break;
			case EXPRESSION:
				// The expression is kept as the same JSON string the expression dialog returned;
				// its description is taken only when that string is non-blank.
				fieldDataStr = pageCache.get(xx_expression_2);
				if (StringUtils.isNotBlank(fieldDataStr)) {
					fieldValue.setExpressionValue(fieldDataStr);
					dynFldDesc = pageCache.get(xx_expression_desc);
				}
				break;
			case MAPPING:
				// The mapping tab caches a Base64 DynamicExtractFieldValueSet, either from the
				// mapping dialog or as restored by initPageData.
				fieldDataStr = pageCache.get(xx_mapping_3);
				if (StringUtils.isNotBlank(fieldDataStr)) {// step 1 分录id获取
					DynamicExtractFieldValueSet valueSet = (DynamicExtractFieldValueSet) SerializationUtils.deSerializeFromBase64(fieldDataStr);
					List<DynamicExtractFieldValueSetEntry> mappingEntry = valueSet.getFieldValueSetEntry();
					if (null != mappingEntry) {
						// Each mapping entry gets a new entry id and the value set id as its
						// parent id; with three entries they take entryIds[0], [1] and [2] in list
						// order.
						long[] entryIds = DBServiceHelper.genLongIds("t_fah_dynextfld_mapen", mappingEntry.size());
						int index = 0;
						for (DynamicExtractFieldValueSetEntry entry : mappingEntry) {
							entry.setId(valId);
							entry.setEntryId(entryIds[index]);
							index++;
						}
					}// step 2 存入fieldValue
					fieldValue.setMappingGroupId(valueSet.getMappingGroupId());
					fieldValue.setEnableMapFailedDef(valueSet.isEnableMapFailedDef());
					fieldValue.setMapFailedDefVal(valueSet.getMapFailedDefVal());
					fieldValue.setBaseProp(valueSet.getBaseProp());
					fieldValue.setAssistProp(valueSet.getAssistProp());
					fieldValue.setFieldValueSetEntry(mappingEntry);

					// The mapping description doubles as the text value, so the parent can show it
					// without decoding the entries.
					dynFldDesc = pageCache.get(xx_mapping_desc);
					fieldValue.setTextValue(dynFldDesc);
					fieldValue.setExpressionValue(valueSet.getExpressionValue());
				}
				break;
			case RELATION:
				// Relation has no user input, so the enum code stands in as fieldDataStr; this
				// lets the non-blank check below pass and the result be returned.
				fieldDataStr = String.valueOf(ExtractTypeEnum.RELATION.getCode());
				dynFldDesc = ExtractTypeEnum.RELATION.getDesc().loadKDString();
				break;
			case REFERENCE_FIELD:
				fieldDataStr = (String) model.getValue(xx_reference_field);
				fieldValue.setTextValue(fieldDataStr);
				if (StringUtils.isNotBlank(fieldDataStr)) {
					String refFieldIdNameMapJSON = pageCache.get(KEY_refFieldIdNameMap);
					if (StringUtils.isNotBlank(refFieldIdNameMapJSON)) {
						// Looks up the caption for the chosen combo value in the map cached by
						// showReferenceFieldContent; the description stays null if that map was
						// never cached.
						Map<String, String> fieldIdNameMap = JSON.parseObject(refFieldIdNameMapJSON, Map.class);
						if (null != fieldIdNameMap) {
							dynFldDesc = fieldIdNameMap.get(fieldDataStr);
						}
					}
				}
				break;
			case CONDITION_EXTRACT:
				// The condition's id is stored as text and its name becomes the description; with
				// no condition selected nothing is returned.
				DynamicObject condition = (DynamicObject) model.getValue(xx_condition_extract);
				if (null != condition) {
					fieldDataStr = condition.getString("id");
					dynFldDesc = condition.getString("name");
					fieldValue.setTextValue(fieldDataStr);
				}
				break;
			case PRESET_SYS_FIELD:
				fieldDataStr = (String)model.getValue(xx_preset_sys_field);
				if (fieldDataStr != null) {
					fieldValue.setTextValue(fieldDataStr);

					// A code that PresetSysFieldEnum does not know still returns a value, just
					// with a null description.
					PresetSysFieldEnum presetSysFieldEnum = PresetSysFieldEnum.parseByCode(fieldDataStr);
					if (presetSysFieldEnum != null) {
						dynFldDesc = presetSysFieldEnum.getDesc();
					}
				}
				break;
			default:
				break;
		}

		// Only a non-blank fieldDataStr produces dynFldVal and dynFldDesc; otherwise the parent
		// gets an empty map.
		if (StringUtils.isNotBlank(fieldDataStr)) {
			DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
			String dataStr;
			// The multi-branch setting page takes the bare value set; every other parent gets a
			// wrapper with a single branch at sequence 0 whose branch id equals the value set id.
			if (isMultiBranch(showParameter)) {
				dataStr = SerializationUtils.serializeToBase64(fieldValue);
			} else {
				fieldValue.setBranchSeq(0);
				fieldValueData.setBranchId(fieldValue.getId());
				fieldValueData.setMultiBranch(false);
				fieldValueData.setFieldValueSetList(Collections.singletonList(fieldValue));
				dataStr = SerializationUtils.serializeToBase64(fieldValueData);
			}
			result.put("dynFldVal", dataStr);
			result.put("dynFldDesc", dynFldDesc);
		}

		// The map is always returned to the parent, even when it is empty.
		view.returnDataToParent(result);
	}

	/**
	 * 是否多分支
	 *
	 * @param showParameter
	 * @return
	 */
	public static boolean isMultiBranch(FormShowParameter showParameter) {
		// 要区分传递的是fieldValue还是fieldValueData。如果打开本动态表单的是动态字段设置页面，传递fieldValue，否则传递fieldValueData
		String parentFormId = showParameter.getParentFormId();
		// True only when this dialog was opened by the dynamic field setting form;
		// returnDataToParent uses it to choose between returning a single value set and a wrapped
		// one.
		return "fah_dyn_extfld_set".equals(parentFormId);
	}

	/**
	 * 根据过滤条件显示options
	 *
	 * @param view
	 */
	public static void showOptions(IFormView view) {
		// Each enabled extract mode turns on its tab; modes with no matching tab fall through to
		// default and are ignored.
		List<ExtractModeEnum> functionUnionList = getFunctionUnionList(view);
		Set<String> visibleOptionFields = new HashSet<>();
		for (ExtractModeEnum extractModeEnum : functionUnionList) {
			switch (extractModeEnum) {
				case CONSTANT:
					visibleOptionFields.add(xx_fix_field_0);
					break;
				case BILL_FIELD:
					visibleOptionFields.add(xx_source_field_1);
					break;
				case EXPRESSION:
					visibleOptionFields.add(xx_expression_2);
					break;
				case MAPPING:
					visibleOptionFields.add(xx_mapping_3);
					break;
				case RELATION:
					visibleOptionFields.add(xx_relation_8);
					break;
				case REFERENCE_FIELD:
					visibleOptionFields.add(xx_ref_field_9);
					break;
				case PRESET_SYS_FIELD:
					visibleOptionFields.add(xx_presetsysfield_10);
					break;
				case CONDITION_EXTRACT:
					visibleOptionFields.add(xx_condition_11);
					break;
				default:
					//ignore...
					break;
			}
		}

		// Every tab in OPTION_FIELDS is set explicitly, so any tab not in the enabled set is
		// hidden; an empty function list hides all of them.
		for (String optionField : OPTION_FIELDS) {
			view.setVisible(visibleOptionFields.contains(optionField), optionField);
		}
	}

	/**
	 * 获取功能点集合，并集
	 *
	 * @param view
	 * @return
	 */
	protected static List<ExtractModeEnum> getFunctionUnionList(IFormView view) {
		// 加入enablefunctions、functionext，并去掉function_exclude中的点
		List<ExtractModeEnum> functionUnionList = new ArrayList<>(4);
		// Each of the three parameters is a JSON array of ExtractModeEnum names.
		String enableFunctions = (String) view.getFormShowParameter().getCustomParam("enablefunctions");
		String functionExt = (String) view.getFormShowParameter().getCustomParam("functionext");
		String functionExclude = (String) view.getFormShowParameter().getCustomParam("function_exclude");

		List<ExtractModeEnum> enableFunctionsList = JSON.parseArray(enableFunctions, ExtractModeEnum.class);
		List<ExtractModeEnum> functionExtList = JSON.parseArray(functionExt, ExtractModeEnum.class);
		List<ExtractModeEnum> functionExcludeList = JSON.parseArray(functionExclude, ExtractModeEnum.class);

		// The union keeps duplicates and order: enabled modes first, then extension modes.
		if (CollectionUtils.isNotEmpty(enableFunctionsList)) {
			functionUnionList.addAll(enableFunctionsList);
		}
		if (CollectionUtils.isNotEmpty(functionExtList)) {
			functionUnionList.addAll(functionExtList);
		}
		// ArrayList.removeAll drops every occurrence; for enabled [CONSTANT, MAPPING], extension
		// [MAPPING] and exclude [MAPPING] the result is [CONSTANT].
		if (CollectionUtils.isNotEmpty(functionUnionList) && CollectionUtils.isNotEmpty(functionExcludeList)) {
			functionUnionList.removeAll(functionExcludeList);
		}

		return functionUnionList;
	}

	/**
	 * 显示固定值设置页面
	 *
	 * @param plugin
	 * @param closeCallBackId
	 * @param view
	 * @param showType
	 */
	public static void showConstantForm(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType) {
		FormShowParameter showParameter = view.getFormShowParameter();

		IPageCache pageCache = view.getPageCache();
		DynamicExtractFieldCfg dynExtFieldCfg = loadDynamicExtractFieldCfg(pageCache, showParameter);
		// An explicit dataType parameter takes priority over the field configuration's output
		// type.
		String dataTypeCode = (String) showParameter.getCustomParam("dataType");

		if (!StringUtils.isEmptyEx(dataTypeCode)) {
			DataValueTypeEnum dataValueTypeEnum = DataValueTypeEnum.getEnum(dataTypeCode);

			String basePropNumber = null;
			Long assistProp = null;
			// For base data, baseDataType is the base data entity number; for assist data it is
			// parsed as the assist group id, and the base prop is fixed to the assistant data
			// detail entity.
			if (dataValueTypeEnum == DataValueTypeEnum.BaseProp) {
				basePropNumber = (String) showParameter.getCustomParam("baseDataType");
			} else if(dataValueTypeEnum == DataValueTypeEnum.AssistProp) {
				//核算维度数据类型
				basePropNumber = "bos_assistantdata_detail";
				Object baseDataType = showParameter.getCustomParam("baseDataType");
				if (baseDataType != null) {
					assistProp = Long.parseLong(baseDataType.toString());
				}
			}

			showConstantForm0(plugin, closeCallBackId, view, showType, dataValueTypeEnum, basePropNumber, assistProp);
		} else {
			// With no dataType parameter the configuration decides type, base prop and assist
			// prop, so in this branch a configuration must have been found.
			showConstantForm0(plugin, closeCallBackId, view, showType, dynExtFieldCfg.getOutputDataType(),
				dynExtFieldCfg.getBaseProp(), dynExtFieldCfg.getAssistProp());
		}
	}

	/**
	 * 显示固定值设置页面
	 */
	public static void showConstantForm0(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType,
										 DataValueTypeEnum dataType, String baseProp, Long assistProp) {
		FormShowParameter showParameter = new FormShowParameter();
		// 定义动态表单id
		showParameter.setFormId("fah_constant_value");
		// 弹窗可调整大小
		showParameter.setResizable(true);
		// Seeded with the target type so the child form knows what kind of value to edit.
		ConstantValue value = new ConstantValue();
		// 设置数据类型
		if (null != dataType) {
			value.setDataType(dataType);
			switch (dataType) {
				case BaseProp:
					if (StringUtils.isNotBlank(baseProp)) {
						value.setBaseProp(baseProp);
					}
					break;
				case AssistProp:
					if (null != assistProp) {
						value.setAssistProp(assistProp);
					}
					break;
				default:
					break;
			}
		}
		// The previously chosen value is reused only when the data type, base prop and assist prop
		// all match, with a null assist prop counted as 0; a value cached for another type is
		// dropped and not shown.
		String constantValueStr = (String) view.getPageCache().get(xx_fix_field_0);
		if (StringUtils.isNotEmpty(constantValueStr)) {
			ConstantValue curr_value = SerializationUtils.fromJsonString(constantValueStr, ConstantValue.class);
			if (curr_value.getDataType() == dataType
				&& Objects.equals(curr_value.getBaseProp(), baseProp)
				&& Objects.equals(ObjectConverterFactory.getLong(curr_value.getAssistProp(), 0L),
				ObjectConverterFactory.getLong(assistProp, 0L))) {
				value.setValue(curr_value.getValue());
			}
		}
		// The constant dialog receives its starting state as ConstantValue JSON, and returns the
		// same shape, which closedCallBack stores under xx_fix_field_0.
		showParameter.setCustomParam("value", SerializationUtils.toJsonString(value));
		showParameter.setCustomParam("detailselect", Boolean.TRUE.toString());
		// Filter parameters from the caller are passed through unchanged for the constant value
		// form to use.
		showParameter.setCustomParam("CONSTANT_VALUE_FILTER_ACCOUNT_TABLE_ID", view.getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_ACCOUNT_TABLE_ID"));
		showParameter.setCustomParam("CONSTANT_VALUE_FILTER_VAL_SET_TYPE_ID", view.getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_VAL_SET_TYPE_ID"));
		showParameter.setCustomParam("CONSTANT_VALUE_FILTER_ORG", view.getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_ORG"));
		showParameter.setCustomParam("dyn_param_hide_button", "true");

		// 设置弹出窗体的高度和宽度
		StyleCss style = new StyleCss();
		// Fixed popup size of 400 by 140, applied as inline style on the open style.
		style.setWidth("400");
		style.setHeight("140");
		showParameter.getOpenStyle().setInlineStyleCss(style);

		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));

		showParameter.getOpenStyle().setShowType(showType);
		// When embedded, the form is placed in the container keyed like the tab, and it is told it
		// is in a container.
		if (ShowType.InContainer == showType) {
			showParameter.getOpenStyle().setTargetKey(xx_fix_field_0);
			showParameter.setCustomParam("ShowType", ShowType.InContainer);
			showParameter.setCustomParam("isInContainer", true);
		}

		view.showForm(showParameter);
	}

	/**
	 * 显示单据字段树设置页面
	 *
	 * @param plugin
	 * @param closeCallBackId
	 * @param view
	 */
	public static void showBillFieldTree(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType) {
		FormShowParameter showParameter = new FormShowParameter();
		// 定义动态表单id
		showParameter.setFormId("fah_billfieldtree");
		// 弹窗可调整大小
		showParameter.setResizable(true);

		// 构造弹窗树的参数
		FormShowParameter parameter = view.getFormShowParameter();
		String sourcePage = (String) parameter.getCustomParam("sourcePage");
		String sourcePageField = (String) parameter.getCustomParam("sourcePageField");
		String sourceBill = (String) parameter.getCustomParam("sourceBill");
		String entryNumber = (String) parameter.getCustomParam("entryNumber");
		String paramJson = (String) parameter.getCustomParam("param");

		// A param string supplied by the caller is used as is; otherwise one is built from the
		// source page, field, bill and entry.
		if (StringUtils.isEmptyEx(paramJson)) {
			DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam(sourcePage, sourcePageField, sourceBill, entryNumber);
			paramJson = JSON.toJSONString(param);
		}

		// 清除扩展字段
		DVFPropWinInputParam param = JSON.parseObject(paramJson, DVFPropWinInputParam.class);
		// External entities are cleared on every call, including a param string supplied by the
		// caller, so the tree shows only the bill's own entities.
		param.setExtEntities(null);
		paramJson = JSON.toJSONString(param);

		showParameter.setCustomParam("param", paramJson);
		showParameter.setCustomParam("dyn_param_hide_button", "true");
		// The currently chosen field key is passed so the tree can mark it.
		showParameter.setCustomParam("dyn_param_bill_field_tree_field", view.getPageCache().get(xx_source_field_1));

		showParameter.getOpenStyle().setShowType(showType);
		if (ShowType.InContainer == showType) {
			showParameter.getOpenStyle().setTargetKey(xx_source_field_1);
			showParameter.setCustomParam("ShowType", ShowType.InContainer);
			showParameter.setCustomParam("isInContainer", true);
		}
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));
		view.showForm(showParameter);
	}

	/**
	 * 显示公式设置页面
	 *
	 * @param plugin
	 * @param closeCallBackId
	 * @param view
	 */
	public static void showFormulaForm(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType) {
		// 获取来源单据
		String sourceBill = (String) view.getFormShowParameter().getCustomParam("sourceBill");
		// A source bill is required; without one a tip is shown and no form opens.
		if (StringUtils.isBlank(sourceBill)) {
			view.showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahDynGetValueN4Util_0", "fi-ai-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		// 定义动态表单id
		showParameter.setFormId("ai_formula");
		// 弹窗可调整大小
		showParameter.setResizable(true);

		// The source bill number is passed as both the build key and the entity number.
		showParameter.setCustomParam("build", sourceBill);
		showParameter.setCustomParam("entitynumber", sourceBill);
		// The current formula is read from the expression tab's cache entry, so the formula and
		// expression dialogs share one slot.
		showParameter.setCustomParam("formula", view.getPageCache().get(xx_expression_2));
		showParameter.setCustomParam("dyn_param_hide_button", "true");

		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));

		showParameter.getOpenStyle().setShowType(showType);
		if (ShowType.InContainer == showType) {
			showParameter.getOpenStyle().setTargetKey(xx_expression_2);
			showParameter.setCustomParam("ShowType", ShowType.InContainer);
			showParameter.setCustomParam("isInContainer", true);
		}
		view.showForm(showParameter);
	}

	/**
	 * 显示表达式设置页面
	 *
	 * @param plugin
	 * @param closeCallBackId
	 * @param view
	 */
	public static void showExpressionForm(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType) {

		String sourceBill = (String) view.getFormShowParameter().getCustomParam("sourceBill");
		String entryNumber = (String) view.getFormShowParameter().getCustomParam("entryNumber");
		// 获取来源单据
		if (StringUtils.isBlank(sourceBill)) {
			view.showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahDynGetValueN4Util_0", "fi-ai-formplugin", new Object[0]));
			return;
		}

		HashSet<String> entrySet = new HashSet<>(2);
		// 可以在分录获取单据字段，需要设置entrySet
		if (null != entryNumber) {
			MainEntityType mainEntityType = FahQueryEntitySrcComType.getMainEntityType(sourceBill);
			entrySet.add(mainEntityType.getName());
			Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
			EntityType filterEntityType = allEntities.get(entryNumber);
			if (filterEntityType instanceof SubEntryType) {
				entrySet.add(filterEntityType.getName());
				entrySet.add(filterEntityType.getParent().getName());
			} else if (filterEntityType instanceof EntryType) {
				entrySet.add(filterEntityType.getName());
			}
		}

		FormShowParameter showParameter = new FormShowParameter();
		// 定义动态表单id
		showParameter.setFormId("ai_expression");
		// 弹窗可调整大小
		showParameter.setResizable(true);

		showParameter.setCustomParam("build", sourceBill);
		showParameter.setCustomParam("entitynumber", sourceBill);
		// Starts from the common function groups and keeps only the three group ids listed.
		FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
		Set<String> functionIds = new HashSet<>();
		functionIds.add("Math");        // 数学函数
		functionIds.add("String");        // 文本函数
		functionIds.add("DateTime");    // 日期函数
		functionTypes.getFunctionGroups().removeIf(functionGroup -> !functionIds.contains(functionGroup.getId()));
		showParameter.setCustomParam("functiontypes", FunctionTypes.serializeToXML(functionTypes));
		// The entity restriction travels as a Base64-serialized HashSet of entity names.
		showParameter.setCustomParam("entryFilterSet", SerializationUtils.serializeToBase64(entrySet));
		showParameter.setCustomParam("addSpecialNodes", false);
		showParameter.setCustomParam("use_customer_plugin", true);
		showParameter.setCustomParam("dyn_param", view.getFormShowParameter().getCustomParam("dyn_param"));
		showParameter.setCustomParam("dyn_param_hide_button", "true");

		// A cached expression is parsed into VchTplExpression and serialized again before it is
		// passed to the dialog.
		String expressionValueStr = (String) view.getPageCache().get(xx_expression_2);
		if (StringUtils.isNotBlank(expressionValueStr)) {
			VchTplExpression expression = SerializationUtils.fromJsonString(expressionValueStr, VchTplExpression.class);
			showParameter.setCustomParam("expression", SerializationUtils.toJsonString(expression));
		}

		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));

		showParameter.getOpenStyle().setShowType(showType);
		if (ShowType.InContainer == showType) {
			showParameter.getOpenStyle().setTargetKey(xx_expression_2);
			showParameter.setCustomParam("ShowType", ShowType.InContainer);
			showParameter.setCustomParam("isInContainer", true);
		}

		view.showForm(showParameter);
	}

	/**
	 * 显示映射设置页面
	 *
	 * @param plugin
	 * @param closeCallBackId
	 * @param view
	 * @param showType
	 */
	public static void showMappingForm(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType) {
		// 获取来源单据
		String sourceBill = (String) view.getFormShowParameter().getCustomParam("sourceBill");
		if (StringUtils.isBlank(sourceBill)) {
			view.showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahDynGetValueN4Util_0", "fi-ai-formplugin", new Object[0]));
			return;
		}

		String formId = "fah_dyn_mappingv3";

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setResizable(true);
		// The Modal type set here is replaced by the showType argument applied further down.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		//构造参数
		showParameter.setCustomParam("sourcePage", view.getFormShowParameter().getCustomParam("sourcePage"));
		showParameter.setCustomParam("sourcePageId", view.getFormShowParameter().getCustomParam("sourcePageId"));

		showParameter.setCustomParam("sourcePageField", view.getFormShowParameter().getCustomParam("sourcePageField"));
		showParameter.setCustomParam("entryNumber", view.getFormShowParameter().getCustomParam("entryNumber"));
		showParameter.setCustomParam("sourceBill", sourceBill);
		showParameter.setCustomParam("dyn_param", view.getFormShowParameter().getCustomParam("dyn_param"));
		showParameter.setCustomParam("condition_usage", view.getFormShowParameter().getCustomParam("condition_usage"));
		showParameter.setCustomParam("dyn_param_hide_button", "true");

		showParameter.setCustomParam("asstactId", view.getFormShowParameter().getCustomParam("asstactId"));

		// The Base64 mapping setting cached for this tab is passed back in, so reopening the
		// dialog shows the earlier mapping.
		showParameter.setCustomParam("dynFldVal", view.getPageCache().get(xx_mapping_3));

		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));

		showParameter.getOpenStyle().setShowType(showType);
		if (ShowType.InContainer == showType) {
			showParameter.getOpenStyle().setTargetKey(xx_mapping_3);
			showParameter.setCustomParam("ShowType", ShowType.InContainer);
			showParameter.setCustomParam("isInContainer", true);
		}
		view.showForm(showParameter);
	}

	/**
	 * 显示关联所属场景的内容
	 *
	 * @param view
	 */
	public static void showRelationContent(IFormView view) {
		// 在关联页签显示的逻辑索引内容由来源页面和来源字段决定

		String logicDesc = null;
		String sourcePage = (String) view.getFormShowParameter().getCustomParam("sourcePage");
		String sourcePageField = (String) view.getFormShowParameter().getCustomParam("sourcePageField");

		// The description depends on the source page and field pair; a pair that matches none of
		// the cases leaves logicDesc null, and the field is cleared.
		if ("fah_evt_gen_rule".equals(sourcePage) && "sub_customvalue".equals(sourcePageField)) {
			// 前置事件对应业务维度
			logicDesc = ResManager.loadKDString("前置事件对应业务维度", "FahDynGetValueN4Util_1", "fi-ai-formplugin", new Object[0]);
		} else if ("fah_acctrule".equals(sourcePage) && "account".equals(sourcePageField)) {
			// 前置事件对应科目
			logicDesc = ResManager.loadKDString("前置事件对应科目", "FahDynGetValueN4Util_2", "fi-ai-formplugin", new Object[0]);
		} else if ("fah_asstact_set".equals(sourcePage)) {
			// 前置事件对应核算维度
			logicDesc = ResManager.loadKDString("前置事件对应核算维度", "FahDynGetValueN4Util_3", "fi-ai-formplugin", new Object[0]);
		}
		view.getModel().setValue(xx_logic, logicDesc);
	}

	public static void showReferenceFieldContent(IFormView view) {
		String referenceFieldInfo = (String) view.getFormShowParameter().getCustomParam("dyn_param");
		// Combo items come from the dyn_param custom parameter.
		List<ComboItem> items = ReferenceFieldUtil.buildReferenceFieldComboItems(referenceFieldInfo);
		// 为下拉框设置数据
		ComboEdit comboEdit = view.getControl(xx_reference_field);
		comboEdit.setComboItems(items);
		// Builds a map from each combo value to its localized caption and caches it as JSON,
		// because returnDataToParent needs the caption for the chosen value.
		Map<String,String> refFieldIdNameMap = new HashMap<>(items.size());
		for (ComboItem item : items) {
			refFieldIdNameMap.put(item.getValue(), item.getCaption().getLocaleValue());
		}
		view.getPageCache().put(KEY_refFieldIdNameMap,JSON.toJSONString(refFieldIdNameMap));
	}

	/**
	 * 预置系统字段是个特殊页签，默认选中第一个选项
	 *
	 * @param view
	 */
	public static void showPresetSysFieldContent(IFormView view) {
		String srcPage = (String)view.getFormShowParameter().getCustomParam("sourcePage");
		String srcPageField = (String)view.getFormShowParameter().getCustomParam("sourcePageField");
		List<ComboItem> preSysItems = new ArrayList<>();
		//操作员
		if ("fah_acctrule".equalsIgnoreCase(srcPage) && "fcreator".equalsIgnoreCase(srcPageField)) {
			preSysItems.add(new ComboItem(new LocaleString(PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getDesc()), PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getCode()));
		}
		// 为下拉框设置数据
		ComboEdit preSysFieldEdit = view.getControl(xx_preset_sys_field);
		preSysFieldEdit.setComboItems(preSysItems);
		//默认选中第一个
		if (view.getModel().getValue(xx_preset_sys_field) == null) {
			view.getModel().setValue(xx_preset_sys_field, PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getCode());
		}
	}

	/**
	 * 显示条件取数页面
	 *
	 * @param plugin
	 * @param closeCallBackId
	 * @param view
	 * @param showType
	 */
	public static void showConditionForm(IFormPlugin plugin, String closeCallBackId, IFormView view, ShowType showType) {
		String newFormId = "fah_dyn_conditionv2";

		// The condition field is hidden while the condition form takes over the selection.
		view.setVisible(false, xx_condition_extract);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(newFormId);
		showParameter.setResizable(true);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 构造参数
		showParameter.setCustomParam("sourcePage", view.getFormShowParameter().getCustomParam("sourcePage"));
		showParameter.setCustomParam("sourcePageId", view.getFormShowParameter().getCustomParam("sourcePageId"));

		showParameter.setCustomParam("sourcePageField", view.getFormShowParameter().getCustomParam("sourcePageField"));
		showParameter.setCustomParam("entryNumber", view.getFormShowParameter().getCustomParam("entryNumber"));
		showParameter.setCustomParam("sourceBill", view.getFormShowParameter().getCustomParam("sourceBill"));
		showParameter.setCustomParam("dyn_param", view.getFormShowParameter().getCustomParam("dyn_param"));
		showParameter.setCustomParam("asstactId", view.getFormShowParameter().getCustomParam("asstactId"));
		showParameter.setCustomParam("condition_usage", view.getFormShowParameter().getCustomParam("condition_usage"));


		showParameter.setCustomParam("dyn_param_target_field", view.getFormShowParameter().getCustomParam("dyn_param_target_field"));
		showParameter.setCustomParam("dyn_param_target_field_asst_id", view.getFormShowParameter().getCustomParam("dyn_param_target_field_asst_id"));

		showParameter.setCustomParam("cacheKey_isCashFlow", view.getFormShowParameter().getCustomParam("cacheKey_isCashFlow"));

		showParameter.setCustomParam("DYN_PARAM_acctRulePageId", view.getFormShowParameter().getCustomParam("DYN_PARAM_acctRulePageId"));
		showParameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", view.getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));

		// The current condition id is sent as a string, or as an empty string when none is
		// selected, so the child can preselect it.
		Long conditionId = FahFormUtils.getLongValue(view.getModel(), xx_condition_extract + "_id");
		showParameter.setCustomParam("cacheKey_conditionId", null == conditionId ? "" : conditionId.toString());
		showParameter.setCustomParam("dyn_param_hide_button", "true");

		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));

		showParameter.getOpenStyle().setShowType(showType);
		if (ShowType.InContainer == showType) {
			// When embedded, the form goes into the condition tab's container, not into the hidden
			// model field.
			showParameter.getOpenStyle().setTargetKey(xx_condition_11);
			showParameter.setCustomParam("ShowType", ShowType.InContainer);
			showParameter.setCustomParam("isInContainer", true);
		}

		view.showForm(showParameter);
	}

	/**
	 * 加载动态取值字段配置。如果页面缓存中存在，加载缓存；如果不存在，解析sourcePage和sourcePageField，获取配置项，并存入页面缓存
	 *
	 * @param pageCache
	 * @param showParameter
	 * @return
	 */
	public static DynamicExtractFieldCfg loadDynamicExtractFieldCfg(IPageCache pageCache, FormShowParameter showParameter) {
		// Configuration is cached in the page cache as Base64 under "dynExtFieldCfg"; the first
		// call loads it from the source page and field and stores it there, and later calls only
		// deserialize it.
		String extFieldCfgCache = (String) pageCache.get("dynExtFieldCfg");
		DynamicExtractFieldCfg dynExtFieldCfg;
		if (null != extFieldCfgCache) {
			dynExtFieldCfg = (DynamicExtractFieldCfg) SerializationUtils.deSerializeFromBase64(extFieldCfgCache);
		} else {
			String sourcePage = (String) showParameter.getCustomParam("sourcePage");
			String sourcePageField = (String) showParameter.getCustomParam("sourcePageField");
			dynExtFieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg(sourcePage, sourcePageField);
			pageCache.put("dynExtFieldCfg", SerializationUtils.serializeToBase64(dynExtFieldCfg));
		}
		return dynExtFieldCfg;
	}

	/**
	 * 关闭子页面
	 *
	 * @param view
	 */
	public static void closeChildPage(IFormView view) {
		// Only a child whose id is recorded under child_page_id and whose view can be found is
		// closed; otherwise nothing happens.
		String childPageId = (String) view.getPageCache().get("child_page_id");
		if (StringUtils.isNotEmpty(childPageId)) {
			IFormView childView = view.getView(childPageId);
			if (null != childView) {
				childView.close();
			}
		}
	}

	/**
	 * 处理子页面关闭回调，将返回的取值设置存入页面缓存或模型
	 *
	 * @param closedCallBackEvent
	 * @param view
	 */
	public static void closedCallBack(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
		String actionId = closedCallBackEvent.getActionId();
		IPageCache pageCache = view.getPageCache();
		IDataModel model = view.getModel();
		// Action ids are the tab keys given as close callback ids when each child form was opened,
		// so each case stores the result under its own key.
		switch (actionId) {
			case xx_expression_2:
				// The expression dialog returns a VchReturnData JSON whose dataStr holds the
				// expression; its description is used, or the translated expression text when the
				// description is empty.
				String returnDataExp = (String) closedCallBackEvent.getReturnData();
				if (StringUtils.isNotBlank(returnDataExp)) {
					VchReturnData retData = SerializationUtils.fromJsonString(returnDataExp, VchReturnData.class);
					VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
					String desp = filterObj.getDescription().toString();
					if (StringUtils.isEmptyEx(desp)) {
						desp = filterObj.getExprTran();
					}

					// The raw dataStr is what showFormulaForm, showExpressionForm and
					// returnDataToParent later read from this key.
					pageCache.put(xx_expression_2, retData.getDataStr());
					pageCache.put(xx_expression_desc, desp);
				}
				break;
			case xx_fix_field_0:
				String returnDataFix = (String) closedCallBackEvent.getReturnData();
				// For base and assist data the readable name becomes the description; for other
				// types the value's text does.
				if (null != returnDataFix) {
					ConstantValue result = SerializationUtils.fromJsonString(returnDataFix, ConstantValue.class);
					DataValueTypeEnum typeEnum = result.getDataType();
					if (DataValueTypeEnum.BaseProp == typeEnum || DataValueTypeEnum.AssistProp == typeEnum) {
						pageCache.put(xx_fix_field_desc, result.getName());
					} else {
						Object value = result.getValue();
						pageCache.put(xx_fix_field_desc, value.toString());
					}
					pageCache.put(xx_fix_field_0, returnDataFix);
				}
				break;
			case xx_mapping_3:
				// The mapping dialog returns a map with dynFldVal and dynFldDesc, the same keys
				// returnDataToParent produces.
				Map<String, Object> returnDataMapping = (Map<String, Object>) closedCallBackEvent.getReturnData();
				if (null != returnDataMapping) {
					pageCache.put(xx_mapping_3, returnDataMapping.get("dynFldVal").toString());
					pageCache.put(xx_mapping_desc, returnDataMapping.get("dynFldDesc").toString());
				}
				break;
			case xx_source_field_1:
				// The field tree returns a two-element array: the field key first, then its
				// description.
				String[] returnDataField = (String[]) closedCallBackEvent.getReturnData();
				if (null != returnDataField) {
					pageCache.put(xx_source_field_1, returnDataField[0]);
					pageCache.put(xx_source_field_desc, returnDataField[1]);
				}
				break;
			case xx_condition_extract: {
				Object returnData = closedCallBackEvent.getReturnData();
				if (returnData != null) {
					// When the condition form is opened again it returns a list, and only its
					// first element is used as the id; any other value is converted straight to a
					// long id, with 0 when conversion fails.
					if (returnData instanceof ArrayList) {
						//重入场景时子页面返回值为一个集合
						ArrayList arrayList = (ArrayList) returnData;
						long id = ObjectConverterFactory.getLong(arrayList.get(0), 0L);
						model.setValue(xx_condition_extract, id);
					} else {
						long id = ObjectConverterFactory.getLong(returnData, 0L);
						model.setValue(xx_condition_extract, id);
					}
				}
			}
			break;
			// The embedded condition tab's callback writes to the same model field as the
			// condition picker.
			case xx_condition_11: {
				Object returnData = closedCallBackEvent.getReturnData();
				if (returnData != null) {
					long id = ObjectConverterFactory.getLong(returnData, 0L);
					model.setValue(xx_condition_extract, id);
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * 默认选择Tab
	 * @param view
	 */
	public static ExtractTypeEnum selectDefaultTab(IFormView view) {
		ExtractTypeEnum defaultGetValueType = null;
		FormShowParameter showParameter = view.getFormShowParameter();
		// 获取功能集合
		List<ExtractModeEnum> functionUnionList = getFunctionUnionList(view);

		// With several enabled modes the source page and field choose the default; with exactly
		// one mode it maps directly; with none the default stays null.
		if (CollectionUtils.isNotEmpty(functionUnionList)) {
			if (functionUnionList.size() > 1) {
				// 多个功能点时，根据来源页面和来源字段确定默认取值类型
				defaultGetValueType = getDefaultGetValueType(new HashSet<>(functionUnionList),view);
			} else {
				defaultGetValueType = ExtractTypeEnum.getEnumByExtractModeEnum(functionUnionList.get(0));
			}
		}

		// A saved setting overrides the computed default, so reopening the dialog shows the tab
		// that was saved.
		String sourceModel = (String) showParameter.getCustomParam("SOURCE_MODEL");
		if (!StringUtils.isBlank(sourceModel)) {
			DynamicExtractFieldValueSetData fieldValueSetData = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(sourceModel);
			List<DynamicExtractFieldValueSet> fieldValueSetList = fieldValueSetData.getFieldValueSetList();
			if (null != fieldValueSetList && !fieldValueSetList.isEmpty()) {
				String branchSeqStr = (String) showParameter.getCustomParam("branchSeq");
				// branchSeq selects which branch of the saved data to read and defaults to 0; it
				// is expected to be a valid index into the saved list.
				int branchSeq = StringUtils.isBlank(branchSeqStr) ? 0 : Integer.parseInt(branchSeqStr);
				DynamicExtractFieldValueSet valueSet = fieldValueSetList.get(branchSeq);

				ExtractTypeEnum getValueType = valueSet.getGetValueType();
				if (null != getValueType) {
					defaultGetValueType = getValueType;
				}
			}
		}
		return defaultGetValueType;
	}

	/**
	 * 初始化页面数据
	 *
	 * @param view
	 */
	public static void initPageData(IFormView view) {
		FormShowParameter showParameter = view.getFormShowParameter();
		IDataModel model = view.getModel();
		String sourceModel = (String) showParameter.getCustomParam("SOURCE_MODEL");
		if (!StringUtils.isBlank(sourceModel)) {
			DynamicExtractFieldValueSetData fieldValueSetData = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(sourceModel);
			List<DynamicExtractFieldValueSet> fieldValueSetList = fieldValueSetData.getFieldValueSetList();
			if (null != fieldValueSetList && !fieldValueSetList.isEmpty()) {
				String branchSeqStr = (String) showParameter.getCustomParam("branchSeq");
				int branchSeq = StringUtils.isBlank(branchSeqStr) ? 0 : Integer.parseInt(branchSeqStr);
				DynamicExtractFieldValueSet valueSet = fieldValueSetList.get(branchSeq);

				ExtractTypeEnum getValueType = valueSet.getGetValueType();
				if (null != getValueType) {
					IPageCache pageCache = view.getPageCache();
					// Dialog-based tabs are restored into the page cache under their tab keys, and
					// combo-based tabs into their model fields, matching where returnDataToParent
					// reads them.
					switch (getValueType) {
						case CONSTANT_VALUE:
							String constantValueStr = valueSet.getConstantValue();
							view.getPageCache().put(xx_fix_field_0, constantValueStr);

							break;
						case SOURCE_FIELD:
							pageCache.put(xx_source_field_1, valueSet.getTextValue());
							break;
						case EXPRESSION:
							String expressionValueStr = valueSet.getExpressionValue();
							// 恢复表达式显示
							pageCache.put(xx_expression_2, expressionValueStr);
							break;
						case MAPPING:
							// The whole value set is re-serialized as Base64 because the mapping
							// tab keeps that form and returnDataToParent deserializes it again.
							pageCache.put(xx_mapping_3, SerializationUtils.serializeToBase64(valueSet));
							break;
						case REFERENCE_FIELD:
							model.setValue(xx_reference_field, valueSet.getTextValue());
							break;
						case CONDITION_EXTRACT:
							// The condition id is stored as text, so it is converted back to a
							// Long before it is set on the model field.
							model.setValue(xx_condition_extract, ObjectConverterFactory.getLong(valueSet.getTextValue()));
							break;
						case PRESET_SYS_FIELD:
							model.setValue(xx_preset_sys_field, valueSet.getTextValue());
							break;
						// Relation has no stored data to restore.
						case RELATION:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * 根据功能点集合确定默认取值类型
	 * @param modeEnumSet 可用功能点
	 * @param view
	 * @return 默认取值类型
	 */
	protected static ExtractTypeEnum getDefaultGetValueType(Set<ExtractModeEnum> modeEnumSet, IFormView view) {
		String sourcePage = (String) view.getFormShowParameter().getCustomParam("sourcePage");
		String sourcePageField = (String) view.getFormShowParameter().getCustomParam("sourcePageField");
		ExtractTypeEnum extractTypeEnum = null;
		// Defaults are chosen by the source page and field only when both are present; unknown
		// pages leave the result null before the condition rule below.
		if (null != sourcePage && null != sourcePageField) {
			switch (sourcePage) {
				case "fah_acctrule":
					if ("account".equals(sourcePageField)) {
						// For the account rule's account field, relation is preferred when enabled
						// and mapping is used otherwise.
						if (modeEnumSet.contains(ExtractTypeEnum.RELATION.getExtractModeEnum())) {
							extractTypeEnum = ExtractTypeEnum.RELATION;
						} else {
							extractTypeEnum = ExtractTypeEnum.MAPPING;
						}
					}
					break;
				case "fah_asstact_set":
					if (modeEnumSet.contains(ExtractTypeEnum.RELATION.getExtractModeEnum())) {
						extractTypeEnum = ExtractTypeEnum.RELATION;
					} else {
						extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
					}
					break;
				case "fah_otherfieldset":
					extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
					break;
				case "fah_cashflowitem_set":
					// For the cash flow settings, item and supplementary item default to mapping
					// and the assist group field defaults to source field; any other field gets no
					// default here.
					if ("cashflowitem".equals(sourcePageField)
						|| "cashflowsupitem".equals(sourcePageField)
					) {
						extractTypeEnum = ExtractTypeEnum.MAPPING;
					} else if ("cashflowitemassgrp".equals(sourcePageField)) {
						extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
					}
					break;
				case "fah_evt_gen_rule":
					if ("sub_customvalue".equals(sourcePageField)) {
						if (modeEnumSet.contains(ExtractTypeEnum.RELATION.getExtractModeEnum())) {
							extractTypeEnum = ExtractTypeEnum.RELATION;
						}
					}
					break;
				default:
					break;
			}
		}
		//条件取值类型优先级最高
		if (modeEnumSet.contains(ExtractModeEnum.CONDITION_EXTRACT)) {
			extractTypeEnum = ExtractTypeEnum.CONDITION_EXTRACT;
		}
		return extractTypeEnum;
	}

	/**
	 * 根据页签名称获取对应枚举
	 * @param curTab
	 * @return 页面名称对应枚举
	 */
	protected static ExtractTypeEnum getEnumByTab(String curTab) {
		// An empty or unknown tab key gives null, and returnDataToParent then returns nothing to
		// the parent.
		if (StringUtils.isEmpty(curTab)) {
			return null;
		}
		ExtractTypeEnum typeEnum;
		switch (curTab) {
			case xx_fix_field_0:
				typeEnum = ExtractTypeEnum.CONSTANT_VALUE;
				break;
			case xx_source_field_1:
				typeEnum = ExtractTypeEnum.SOURCE_FIELD;
				break;
			case xx_expression_2:
				typeEnum = ExtractTypeEnum.EXPRESSION;
				break;
			case xx_mapping_3:
				typeEnum = ExtractTypeEnum.MAPPING;
				break;
			case xx_relation_8:
				typeEnum = ExtractTypeEnum.RELATION;
				break;
			case xx_ref_field_9:
				typeEnum = ExtractTypeEnum.REFERENCE_FIELD;
				break;
			case xx_presetsysfield_10:
				typeEnum = ExtractTypeEnum.PRESET_SYS_FIELD;
				break;
			case xx_condition_11:
				typeEnum = ExtractTypeEnum.CONDITION_EXTRACT;
				break;
			default:
				typeEnum = null;
				break;
		}
		return typeEnum;
	}

	/**
	 * 根据枚举获取对应Tab
	 * @param typeEnum
	 * @return 枚举对应页面名称
	 */
	protected static String getTabByType(ExtractTypeEnum typeEnum) {
		// Inverse of getEnumByTab; both switches and OPTION_FIELDS must list the same eight tab
		// keys, or tab selection and the returned type will disagree.
		if (typeEnum == null){
			return null;
		}
		String tabKey;
		switch (typeEnum) {
			case CONSTANT_VALUE:
				tabKey = xx_fix_field_0;
				break;
			case SOURCE_FIELD:
				tabKey = xx_source_field_1;
				break;
			case EXPRESSION:
				tabKey = xx_expression_2;
				break;
			case MAPPING:
				tabKey = xx_mapping_3;
				break;
			case RELATION:
				tabKey = xx_relation_8;
				break;
			case REFERENCE_FIELD:
				tabKey = xx_ref_field_9;
				break;
			case CONDITION_EXTRACT:
				tabKey = xx_condition_11;
				break;
			case PRESET_SYS_FIELD:
				tabKey = xx_presetsysfield_10;
				break;
			default:
				tabKey = null;
				break;
		}
		return tabKey;
	}

	/**
	 * 得到动态表单界面caption
	 *
	 * @return
	 */
	public static String getCaption(IPageCache pageCache, FormShowParameter showParameter) {
		// Loading the configuration here also fills the page cache when it was not cached yet.
		DynamicExtractFieldCfg dynExtFieldCfg = loadDynamicExtractFieldCfg(pageCache, showParameter);
		String name = null;
		if (null != dynExtFieldCfg) {
			String dynParamStr = (String) showParameter.getCustomParam("dyn_param");
			Map<String, String> dynParam = StringUtils.isNotEmpty(dynParamStr) ? (Map<String, String>) SerializationUtils.fromJsonString(dynParamStr, Map.class) : Collections.emptyMap();
			// For these four page and field pairs the caption comes from dyn_param_caption; the
			// event rule condition field and all other fields use the configuration's name.
			if ("fah_evt_gen_rule".equalsIgnoreCase(dynExtFieldCfg.getSourcePage()) && "evtrule_line.entry_condition".equals(dynExtFieldCfg.getSourceField())) {
				name = dynExtFieldCfg.getName();
			} else if ("fah_evt_gen_rule".equalsIgnoreCase(dynExtFieldCfg.getSourcePage()) && "evtrule_line.dimextract.sub_customvalue".equals(dynExtFieldCfg.getSourceField())) {
				name = dynParam.get("dyn_param_caption");
			} else if ("fah_asstact_set".equalsIgnoreCase(dynExtFieldCfg.getSourcePage()) && "entryentity.assgrp".equals(dynExtFieldCfg.getSourceField())) {
				name = dynParam.get("dyn_param_caption");
			} else if ("fah_extendfield_set".equalsIgnoreCase(dynExtFieldCfg.getSourcePage()) && "entryentity.extendfield".equals(dynExtFieldCfg.getSourceField())) {
				name = dynParam.get("dyn_param_caption");
			} else if ("fah_condition_extract".equalsIgnoreCase(dynExtFieldCfg.getSourcePage()) && "entryentity.valueextract_wb_show".equals(dynExtFieldCfg.getSourceField())) {
				name = dynParam.get("dyn_param_caption");
			} else {
				name = dynExtFieldCfg.getName();
			}
		}
		// An empty or missing name falls back to the localized default caption.
		if (StringUtils.isEmpty(name)) {
			name = ResManager.loadKDString("取值", "FahDynGetValueN4Util_5", "fi-ai-formplugin", new Object[0]);
		}
		//避免设置设置这样的字符串
		String suffix = ResManager.loadKDString("%s设置", "FahDynGetValueN4Util_6", "fi-ai-formplugin", new Object[]{""});
		if (null != name && name.endsWith(suffix)) {
			return name;
		}
		// Otherwise the name is put into the same template, which appends the setting suffix.
		return ResManager.loadKDString("%s设置", "FahDynGetValueN4Util_6", "fi-ai-formplugin", new Object[]{name});
	}

}
