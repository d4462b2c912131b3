/*
 * Drives a dynamic form that edits a condition setting. The user picks a source bill, one of its
 * entries and a usage, then chooses target fields and builds a node table in entryentity. Each
 * node has one or more if-rows (entrytype "0") and one else-row (entrytype "1"), and every row
 * ends either in a value-setting branch or in a next node. Target fields appear as preset entry
 * columns whose captions and visibility are recomputed from the header choices. The page cache
 * holds a column-to-field map and every per-branch field configuration as JSON; popup callbacks
 * update that cache, and before save or publish it is written to cfgjson.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.ConditionOperatorCodeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalCheckRefUtil;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.ConstantValueUtil;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils2;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * fah_condition_setting单据动态表单插件<br>
 */
public class FahConditionSettingPlugin extends AbstractFormPlugin {
    /**
     * Key of the header field that opens the target-field popup and shows its summary text. The
     * same string is the close-callback action id for that popup.
     */
    private final static String KEY_TARGETFIELD_SHOW = "targetfield_show";
    private final static String TARGETFIELDPANELAP = "targetfieldpanelap";
    /**
     * 以下是预设的动态字段
     */
    private final static int preset_target_field_count = 35;
    /**
     * The form carries exactly 35 normal and 20 event-line dynamic columns. These counts bound the
     * key sets built below, how many columns can be shown, and the selection limits in
     * checkTotalTargetFieldCount and the add-from-rule methods, so they must stay equal to the
     * form layout.
     */
    private final static int preset_evt_line_target_field_count = 20;
    /**
     * Dynamic column keys are a prefix plus a 1-based index: cfg_show1 to cfg_show35 for normal
     * usages, and evtline_cdt1 to evtline_cdt20 for event-line usage.
     */
    private final static String entry_target_field_show_prefix = "cfg_show";
    private final static String entry_target_field_evtLine_prefix = "evtline_cdt";
    /**
     * Header fields whose change alters which target fields exist. propertyChanged rebuilds the
     * dynamic columns and their row texts whenever one of these changes.
     */
    private final static Set<String> targetFieldControlSet = new HashSet<>(4);
    /**
     * Keys of all normal dynamic columns. They are registered for clicks, and click and
     * closedCallBack use membership in this set to recognise a dynamic column.
     */
    private final static Set<String> entryTargetFieldSet = new HashSet<>(4);
    /**
     * Keys of the event-line columns. They are shown and hidden like the normal ones, and clearing
     * them drops cached configurations, but they are not registered for clicks here.
     */
    private final static Set<String> entryEvtLineTargetFieldSet = new HashSet<>(4);

    /**
     * 缓存key
     */
    private final static String cacheKey_fieldInfoMap = "cacheKey_fieldInfoMap";
    /**
     * 缓存key
     */
    private final static String cacheKey_fieldCfgMap = "cacheKey_fieldCfgMap";

    /**
     * Head flag. When it is set, afterBindData shows whether a head-level value setting exists.
     */
    private final static String KEY_NOCONDITION = "nocondition";
    /**
     * Entry column that shows the branch chosen for a row. Ordinary usages show a set marker;
     * dispatch schemes show the rule group name or a no-event text.
     */
    private final static String KEY_VALUESETTING_SHOW = "valuesetting_show";
    private final static String KEY_HEADVALUESETTING_SHOW = "headvaluesetting_show";

    /* 查看引用按钮标识 */
    private final static String BTN_QUERY_REF = "btn_queryref";
    /* 保存按钮标识 */
    private final static String BTN_save_with_check_ref = "btn_save_with_check_ref";
    /* 发布按钮标识 */
    private final static String BTN_pub_with_check_ref = "btn_pub_with_check_ref";

    /**
     * 目标字段选择区的字段标识 + 分录动态字段列标识
     */
    static {
        targetFieldControlSet.add("srcbill");
        targetFieldControlSet.add("srcentry");
        targetFieldControlSet.add("usage");
        targetFieldControlSet.add("targetfieldoptions");
        targetFieldControlSet.add("billfieldoptions");
        targetFieldControlSet.add("evtlinetype");
        targetFieldControlSet.add("asstacttype");
        targetFieldControlSet.add("cashflowasstacttype");

        // Fills the column key sets once per class load. Both loops include the upper count,
        // giving 35 and 20 keys.
        for (int i = 1; i <= preset_target_field_count; i++) {
            entryTargetFieldSet.add(entry_target_field_show_prefix + i);
        }
        for (int i = 1; i <= preset_evt_line_target_field_count; i++) {
            entryEvtLineTargetFieldSet.add(entry_target_field_evtLine_prefix + i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks go to itemClick and field clicks go to click. Of the dynamic
        // columns, only the 35 normal ones are registered here, so a click on one of them reaches
        // showDynamicForm.
        addItemClickListeners("advcontoolbarap", "toolbarap");
        addClickListeners(KEY_TARGETFIELD_SHOW, "fieldname", KEY_VALUESETTING_SHOW, "value_show", KEY_HEADVALUESETTING_SHOW);
        addClickListeners(entryTargetFieldSet.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // A new record gets its primary key at once, so getModelId is not null while the form is
        // open. Popups receive this id as the rule id, which ties branch configurations to the
        // record before its first save.
        long newConditionId = DB.genLongId("fah_condition_setting");
        getModel().setValue("id", newConditionId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // While this flag is present, the operator change handler does not clear the row's value.
        // This lets binding trim stored operators without losing stored values; the flag is
        // removed near the end of this method.
        getPageCache().put("isInit", "true");

        // Runs first because, when the form is opened from an F7 new action, it fills usage,
        // source bill and entry, and every later initialisation step reads these.
        this.initFromAcctRule();

        String sourceBill = getSourceBill();
        this.initSrcBillEntryComboList(sourceBill);
        this.initBillFieldComboList();

        String is_f7_click_new = (String) this.getView().getFormShowParameter().getCustomParam("is_f7_click_new");
        String is_f7_click_copy = (String) this.getView().getFormShowParameter().getCustomParam("is_f7_click_copy");
        Boolean isF7New = ObjectConverterFactory.getBoolean(is_f7_click_new, Boolean.FALSE);
        Boolean isF7Copy = ObjectConverterFactory.getBoolean(is_f7_click_copy, Boolean.FALSE);
        // For F7 new or copy, the target-field options were already filled by initFromAcctRule or
        // afterCopyData, so they are not rebuilt here from the target entity rows.
        if (!isF7New && !isF7Copy) {
            initTargetFieldDisplay();
        }

        // Order matters. The column pass caches the column-to-field map. The load step needs that
        // map to split each branch's configuration per target field. The final pass repeats the
        // column pass and then fills row texts from the loaded configurations.
        initEntryTargetFieldColumnDisplay();
        loadAllTargetFieldCfgToPageCache(getModelId());
        initEntryTargetFieldDisplay();

        initOperatorComboList();
        // Existing records keep their usage fixed, since columns and branch configurations depend
        // on it.
        if (!isNew()) {
            getView().setEnable(Boolean.FALSE, "usage");
        }

        boolean isDispatchScheme = isIsDispatchScheme();
        setDisplayByUsage(isDispatchScheme);
        // Loads the rule groups this scheme refers to into the page cache, so setValueSettingShow
        // can find each row's group name.
        if (isDispatchScheme) {
            EventDispatchSchemeUtils.cacheAllSchemeEntryData(getPageCache(), getModelId(), getModelId(), false, null);
        }

        boolean noCondition = (boolean) getModel().getValue(KEY_NOCONDITION);
        if (noCondition) {
            Long headValueSetting = (Long) getModel().getValue("headvaluesetting");
            // A zero or null head setting id means nothing is configured, so the head text stays
            // empty.
            if (headValueSetting != null && headValueSetting != 0) {
                getModel().setValue(KEY_HEADVALUESETTING_SHOW, ResManager.loadKDString("已设置", "FahConditionSettingPlugin_1", "fi-ai-formplugin"));
            }
        }

        //回显名称
        int index = 0;
        // index follows the iterator's position, so the indexed setValue calls address the same
        // row that is being read.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Remembers nodes already labelled. Only the first if-row of each node gets node_show and
        // the translated field name; later rows of the same node stay blank, so the grid reads as
        // grouped nodes.
        Set<String> nodeNumAndFieldDisplayFlagSet = new HashSet<>(4);
        for (DynamicObject entry : entryEntity) {
            // entrytype "0" marks an if-row that carries field, operator and value. "1" marks the
            // node's else-row, which has none of these.
            if ("0".equals(entry.getString("entrytype"))) {
                // 去除空格
                String operatorStr = entry.getString("operator");
                if (StringUtils.isNotEmpty(operatorStr)) {
                    // Stored operators may carry padding that would not match the combo item keys.
                    // The isInit flag keeps the change event this write raises from wiping the
                    // row's value.
                    getModel().setValue("operator", operatorStr.trim(), index);
                }

                String sourceBillOther = getSourceBill();
                String entryNumber = getEntryNumber();

                String nodeNum = entry.getString("node");
                String field = entry.getString("field");
                if (nodeNumAndFieldDisplayFlagSet.add(nodeNum)) {
                    this.getView().getModel().setValue("node_show", nodeNum, index);
                    DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam("fah_condition_setting", "fieldname", sourceBillOther, entryNumber);
                    PairTuple<String, String> transLongName = TreeBuildUtils2.getTransLongName(field, param);
                    this.getView().getModel().setValue("fieldname", transLongName.getValue(), index);
                }
            }
            // Any non-zero branch id gets display text. For dispatch schemes, -1 is a real value
            // that means no event is generated.
            Long valuesetting = ObjectConverterFactory.getLong(this.getModel().getValue("valuesetting", index));
            if (valuesetting != null && valuesetting != 0) {
                setValueSettingShow(isDispatchScheme, valuesetting, index);
            }
            String value = entry.getString("value");
            if (StringUtils.isNotEmpty(value)) {
                // FieldEqual and FieldNotEqual compare against another bill field, so value holds
                // a field path that is translated to a long name. Every other operator stores a
                // serialized ConstantValue, which ConstantValueUtil turns into readable text.
                ConditionOperatorCodeEnum operator = ConditionOperatorCodeEnum.findByKey(ObjectConverterFactory.getInteger(entry.getString("operator")));
                if (operator == ConditionOperatorCodeEnum.FieldEqual || operator == ConditionOperatorCodeEnum.FieldNotEqual) {
                    String sourceBillOther = getSourceBill();
                    String entryNumber = getEntryNumber();
                    DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam("fah_condition_setting", "value_show", sourceBillOther, entryNumber);
                    PairTuple<String, String> transLongName = TreeBuildUtils2.getTransLongName(value, param);
                    getModel().setValue("value_show", transLongName.getValue(), index);
                } else {
                    ConstantValue constantValue = SerializationUtils.fromJsonString(value, ConstantValue.class);
                    getModel().setValue("value_show", ConstantValueUtil.getDescription(constantValue), index);
                }
            }
            index++;
        }

        // 是否系统数据
        boolean issystem = (boolean) this.getModel().getValue("issystem");
        // System records can be viewed, but the plain save button is disabled.
        if (issystem) {
            //不可保存
            this.getView().setEnable(Boolean.FALSE, "btn_save");
        }


        getPageCache().remove("isInit");
        // Programmatic writes during binding would otherwise mark the form dirty. F7 new and copy
        // forms stay dirty, so btn_close returns the new id to the caller.
        if (!isF7New && !isF7Copy) {
            getView().getModel().setDataChanged(false);
        }
        getView().updateView("entryentity");
    }

    /**
     * 获取缓存 所有的动态字段取值规则
     *
     * @return 动态字段取值规则
     */
    protected Map<String, Map<String, DynamicExtractFieldValueSetData>> getAllTargetFieldCfgFromPageCache() {
        // Returns a freshly parsed copy on each call, keyed first by branch id as a string and
        // then by concatKey of target field number and asst type id. Callers that change it must
        // pass it to cacheAllFieldCfgMap, or the change is lost. With nothing cached, a new
        // mutable map is returned.
        String fieldValueSetDataMapStr = this.getView().getPageCache().get(cacheKey_fieldCfgMap);

        if (StringUtils.isNotEmpty(fieldValueSetDataMapStr)) {
            return JSON.parseObject(fieldValueSetDataMapStr, new TypeReference<Map<String, Map<String, DynamicExtractFieldValueSetData>>>() {
            }, new Feature[0]);
        }

        return new HashMap<>(8);
    }

    /**
     * 缓存 所有的动态字段取值规则
     *
     * @param allFieldCfgMap 动态字段取值规则
     */
    protected void cacheAllFieldCfgMap(Map<String, Map<String, DynamicExtractFieldValueSetData>> allFieldCfgMap) {
        // Replaces the whole cached map with one JSON string; there is no partial update.
        this.getView().getPageCache().put(cacheKey_fieldCfgMap, JSON.toJSONString(allFieldCfgMap));
    }

    /**
     * 如果缓存中不存在数据，则从数据库加载并缓存
     *
     * @param conditionSettingId 界面id
     */
    protected void loadAllTargetFieldCfgToPageCache(Long conditionSettingId) {
        // Only the first load reaches the database. Once any branch is cached, later calls return
        // at once, so configurations that afterCopyData has moved to new ids are not replaced.
        Map<String, Map<String, DynamicExtractFieldValueSetData>> allTargetFieldCfgMap = getAllTargetFieldCfgFromPageCache();
        if (!allTargetFieldCfgMap.isEmpty()) {
            return;
        }

        // Relies on the column-to-field map cached by initEntryTargetFieldColumnDisplay. With no
        // target fields, each branch ends up with an empty inner map.
        Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();

        Map<String, Map<String, DynamicExtractFieldValueSetData>> fieldValueSetDataMap = new HashMap<>(8);

        // One value-set group per branch id saved for this condition setting.
        Map<Long, DynamicExtractFieldValueSetData> valueSetDataMap = ExtractFieldUtils.queryDynExtFieldValueSetByRule(conditionSettingId);
        for (Map.Entry<Long, DynamicExtractFieldValueSetData> entry : valueSetDataMap.entrySet()) {
            Long branchId = entry.getKey();

            DynamicExtractFieldValueSetData valueSetData = entry.getValue();
            // Each value set is stamped with the current source bill id before the group is split
            // per field.
            for (DynamicExtractFieldValueSet valueSet : valueSetData.getFieldValueSetList()) {
                valueSet.setBillType(getSourceBill());
            }

            // For each column's target field, getTargetFieldCfg extracts that field's part of the
            // branch data, matched on field number and asst type id. The part is stored under
            // concatKey, so each inner map mirrors the visible columns.
            Map<String, DynamicExtractFieldValueSetData> fieldCfgMap = fieldValueSetDataMap.computeIfAbsent(String.valueOf(branchId), k -> new HashMap<>(4));
            for (ThreeTuple<String, Long, String> fieldInfo : fieldInfoMap.values()) {
                String targetFieldNum = fieldInfo.item1;
                Long asstActTypeId = fieldInfo.item2;
                DynamicExtractFieldValueSetData targetFieldCfg = ExtractFieldUtils.getTargetFieldCfg(valueSetData, targetFieldNum, asstActTypeId);
                fieldCfgMap.put(FahConditionSettingUtil.concatKey(targetFieldNum, asstActTypeId), targetFieldCfg);
            }
        }

        cacheAllFieldCfgMap(fieldValueSetDataMap);
    }

    /**
     * 初始化 目标字段显示 <br/>
     * 表体 列的显示 + 行数据显示值
     */
    protected void initEntryTargetFieldDisplay() {
        // Columns come first, so the cached column-to-field map is current before values are
        // looked up by column key.
        initEntryTargetFieldColumnDisplay();
        initEntryTargetFieldValueDisplay();

        this.getView().updateView("entryentity");
    }

    /**
     * 初始化动态字段显示<br/>
     * 动态字段：按缓存中的字段配置刷新显示值
     */
    protected void initEntryTargetFieldValueDisplay() {
        Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();
        // With no target fields there are no dynamic columns to fill.
        if (fieldInfoMap.size() > 0) {
            FahMulConditionUsageEnum usageEnum = getUsageEnum();

            Map<String, Map<String, DynamicExtractFieldValueSetData>> fieldCfgMap = getAllTargetFieldCfgFromPageCache();
            for (final DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
                // valuesetting holds the row's branch id. A row without a cached branch keeps
                // whatever text its columns already have.
                Long branchId = (Long) row.get("valuesetting");
                Map<String, DynamicExtractFieldValueSetData> oneRowFieldCfgMap = fieldCfgMap.get(String.valueOf(branchId));
                if (null == oneRowFieldCfgMap) {
                    continue;
                }

                for (final Map.Entry<String, ThreeTuple<String, Long, String>> fieldInfoMapEntry : fieldInfoMap.entrySet()) {
                    String columnNum = fieldInfoMapEntry.getKey();
                    ThreeTuple<String, Long, String> targetFieldInfo = fieldInfoMapEntry.getValue();

                    String targetFieldNum = targetFieldInfo.item1;
                    Long asstActTypeId = targetFieldInfo.item2;
                    DynamicExtractFieldValueSetData targetFieldCfg = oneRowFieldCfgMap.get(FahConditionSettingUtil.concatKey(targetFieldNum, asstActTypeId));

                    // For example, a column mapped to a target field with no configuration in this
                    // branch gets the not-set text from getFieldDisplayMsg.
                    String displayMsg = getFieldDisplayMsg(targetFieldCfg, usageEnum);
                    // Only keys of the preset columns are written to the row.
                    if (!entryTargetFieldSet.contains(columnNum) && !entryEvtLineTargetFieldSet.contains(columnNum)) {
                        continue;
                    }

                    // Writes straight to the data object, so no propertyChanged event fires and
                    // the cleared-column handler is not triggered. The caller refreshes the grid
                    // afterwards.
                    row.set(columnNum, displayMsg);
                }
            }
        }
    }

    /**
     * Event-line usage stores one constant flag per column, so its text is the first value set's
     * text value. Other usages describe the extract settings and fall back to the is-set text when
     * the description is empty. A null configuration or an empty result gives the not-set text.
     */
    protected static String getFieldDisplayMsg(final DynamicExtractFieldValueSetData targetFieldCfg, final FahMulConditionUsageEnum usageEnum) {
        String displayMsg = "";
        if (null != targetFieldCfg) {
            if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
                if (CollectionUtils.isNotEmpty(targetFieldCfg.getFieldValueSetList())) {
                    displayMsg = targetFieldCfg.getFieldValueSetList().get(0).getTextValue();
                }
            } else {
                displayMsg = ExtractFieldUtils.getDisplayMsg(targetFieldCfg);
                if (StringUtils.isEmpty(displayMsg)) {
                    displayMsg = ExtractFieldUtils.getIsSetMsg();
                }
            }
        }

        if (StringUtils.isEmpty(displayMsg)) {
            displayMsg = ExtractFieldUtils.getIsNotSetMsg();
        }
        return displayMsg;
    }

    /**
     * 子分录的动态字段列的显示隐藏 + 列名显示
     * <p>
     * 界面上动态字段列已经全部预设，这里按目标字段数量控制显示隐藏
     */
    protected void initEntryTargetFieldColumnDisplay() {
        FahMulConditionUsageEnum usageEnum = getUsageEnum();

        List<String> invisible_targetfield_list = new ArrayList<>(4);

        // 事件调度方案 隐藏所有动态字段列，只显示取值设置列
        if (usageEnum == FahMulConditionUsageEnum.DISPATCH_SCHEME) {
            // Dispatch schemes pick a whole event rule group per row. All dynamic columns are
            // hidden and only the value-setting column is shown.
            invisible_targetfield_list.addAll(entryTargetFieldSet);
            invisible_targetfield_list.addAll(entryEvtLineTargetFieldSet);

            this.getView().setVisible(false, invisible_targetfield_list.toArray(new String[0]));
            this.getView().setVisible(true, KEY_VALUESETTING_SHOW);
            return;
        }

        // Number of target fields selected in the header, counted from the data entity.
        int targetFieldCount = FahConditionSettingUtil.queryTargetFieldCount(this.getView().getModel().getDataEntity());

        List<String> visible_targetfield_list = new ArrayList<>(4);
        // Event-line usage uses the 20 evtline_cdt columns and every other usage uses the 35
        // cfg_show columns. The unused family is hidden in full.
        int fieldColumnCount = (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) ? preset_evt_line_target_field_count : preset_target_field_count;
        String fieldPrefix = (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) ? entry_target_field_evtLine_prefix : entry_target_field_show_prefix;
        Set<String> fieldSet_invisible = (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) ? entryTargetFieldSet : entryEvtLineTargetFieldSet;
        // Example: three target fields in an account rule make cfg_show1 to cfg_show3 visible,
        // hide cfg_show4 to cfg_show35, and hide every evtline_cdt column.
        for (int i = 1; i <= fieldColumnCount; i++) {
            if (i <= targetFieldCount) {
                visible_targetfield_list.add(fieldPrefix + i);
            } else {
                invisible_targetfield_list.add(fieldPrefix + i);
            }
        }
        // When dynamic columns carry the values, the single value-setting column is hidden.
        invisible_targetfield_list.add(KEY_VALUESETTING_SHOW);// 取值方案按钮只能显示一种
        invisible_targetfield_list.addAll(fieldSet_invisible);// 事件需要条件 显示evt_line_condition，否则显示普通条件

        // Maps a column key to a tuple of target field number, asst type id and caption.
        Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = new HashMap<>(4);
        if (targetFieldCount > 0) {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            // Target fields are assigned to columns by list position: the first goes to prefix
            // plus 1, the second to prefix plus 2, and so on. The order returned by
            // checkAndGetTargetFieldInfo therefore decides which column shows which field.
            List<ThreeTuple<String, Long, String>> targetFieldInfoList = FahConditionSettingUtil.checkAndGetTargetFieldInfo(dataEntity);
            int index = 1;
            for (ThreeTuple<String, Long, String> targetFieldInfo : targetFieldInfoList) {
                fieldInfoMap.put(fieldPrefix + (index++), targetFieldInfo);
            }

            for (Map.Entry<String, ThreeTuple<String, Long, String>> entry : fieldInfoMap.entrySet()) {
                String entryField = entry.getKey();
                ThreeTuple<String, Long, String> fieldInfo = entry.getValue();
                FieldEdit entryFieldControl = (FieldEdit) this.getView().getControl(entryField);
                if (null != entryFieldControl) {
                    // The column caption becomes the target field caption held in the tuple's
                    // third item.
                    entryFieldControl.setCaption(new LocaleString(fieldInfo.item3));
                }
            }
            IPageCache pageCache = this.getView().getPageCache();
            // Stored as JSON for getFieldInfoMapFromCache. The value display, click, callback and
            // save code all use it to turn a column key back into its target field.
            pageCache.put(cacheKey_fieldInfoMap, JSON.toJSONString(fieldInfoMap));
        } else {
            this.getView().getPageCache().remove(cacheKey_fieldInfoMap);
        }

        // Visibility is applied only after both lists are complete: visible columns first, then
        // hidden ones.
        this.getView().setVisible(true, visible_targetfield_list.toArray(new String[0]));
        this.getView().setVisible(false, invisible_targetfield_list.toArray(new String[0]));
    }

    /**
     * Column key to target field map cached by initEntryTargetFieldColumnDisplay. When nothing is
     * cached, an immutable empty map comes back, so callers must not write to it.
     */
    protected Map<String, ThreeTuple<String, Long, String>> getFieldInfoMapFromCache() {
        IPageCache pageCache = this.getView().getPageCache();
        String fieldInfoMapStr = pageCache.get(cacheKey_fieldInfoMap);
        if (StringUtils.isNotEmpty(fieldInfoMapStr)) {
            return JSON.parseObject(fieldInfoMapStr, new TypeReference<Map<String, ThreeTuple<String, Long, String>>>() {
            }.getType(), new Feature[0]);
        }
        return Collections.emptyMap();
    }

    /**
     * Rebuilds the header selection fields from the saved target entity rows, the reverse of what
     * the target field popup stores. These fields are in targetFieldControlSet, so writing them
     * leads propertyChanged to check the counts and refresh the dynamic columns.
     */
    protected void initTargetFieldDisplay() {
        DynamicObjectCollection targetEntity = this.getView().getModel().getEntryEntity("targetentity");
        if (targetEntity.isEmpty()) {
            return;
        }

        String usageCode = (String) this.getView().getModel().getValue("usage");
        FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);
        if (null == usageEnum) {
            return;
        }
        switch (usageEnum) {
            case BILL_FIELD:
                // LinkedHashSet drops duplicates but keeps row order, so the saved order becomes
                // the option order.
                Set<String> fieldSet = new LinkedHashSet<>(4);
                for (DynamicObject row : targetEntity) {
                    String targetField = row.getString("targetfield");
                    fieldSet.add(targetField);
                }

                this.getView().getModel().setValue("billfieldoptions", String.join(",", fieldSet));
                break;
            case EVT_LINE_CONDITION:
                Set<Long> evtLineTypeIds = new LinkedHashSet<>(4);
                for (DynamicObject row : targetEntity) {
                    long evtLineTypeId = row.getLong("asstacttypeid");
                    // A zero type id means the row has no event line type, so it is skipped.
                    if (0L == evtLineTypeId) {
                        continue;
                    }
                    evtLineTypeIds.add(evtLineTypeId);
                }
                this.getView().getModel().setValue("evtlinetype", evtLineTypeIds.toArray());
                break;
            case ACCOUNT_RULE:
            case REVERSE_ADD_ASST:
                // 维度类型 现金流核算项目 普通字段
                Set<Long> asstActTypeIds = new LinkedHashSet<>(4);
                Set<Long> cashflowAsstActTypeIds = new LinkedHashSet<>(4);
                fieldSet = new LinkedHashSet<>(4);
                // Rows are split by target field kind. Asst types and cash-flow asst types go to
                // their multi-select fields by id, event-line rows are ignored, unknown numbers
                // are skipped, and every other field number joins the comma-separated options.
                for (DynamicObject row : targetEntity) {
                    String targetField = row.getString("targetfield");
                    FahTargetFieldEnum targetFieldEnum = FahTargetFieldEnum.findByNumber(targetField);
                    if (null == targetFieldEnum) {
                        continue;
                    }
                    switch (targetFieldEnum) {
                        case EVT_LINE_CONDITION:
                            // do nothing
                            break;
                        case ASSTACCTTYPE:
                            long asstActTypeId = row.getLong("asstacttypeid");
                            if (0L != asstActTypeId) {
                                asstActTypeIds.add(asstActTypeId);
                            }
                            break;
                        case CASHITEM_ASSTACCTTYPE:
                            long cashflowAsstActTypeId = row.getLong("asstacttypeid");
                            if (0L != cashflowAsstActTypeId) {
                                cashflowAsstActTypeIds.add(cashflowAsstActTypeId);
                            }
                            break;
                        default:
                            fieldSet.add(targetField);
                            break;
                    }
                }
                this.getView().getModel().setValue("targetfieldoptions", String.join(",", fieldSet));
                this.getView().getModel().setValue("asstacttype", asstActTypeIds.toArray());
                this.getView().getModel().setValue("cashflowasstacttype", cashflowAsstActTypeIds.toArray());
                break;
            default:
                break;
        }
    }

    /**
     * 初始化目标字段中的单据字段 下拉列表
     */
    protected void initBillFieldComboList() {
        // srcbill_id reads the chosen base data's id directly. If the bill or the entry is
        // missing, the combo gets an empty list, so no fields of an earlier bill remain.
        String srcBillType = (String) this.getView().getModel().getValue("srcbill_id");
        String srcBillEntry = (String) this.getView().getModel().getValue("srcentry");
        final List<ComboItem> fieldComboItemList;
        if (StringUtils.isEmpty(srcBillType) || StringUtils.isEmpty(srcBillEntry)) {
            fieldComboItemList = new ArrayList<>(0);
        } else {
            fieldComboItemList = ExtractFieldUtils.getEntityDBFieldComboItems(srcBillType, srcBillEntry);
        }

        MulComboEdit billFieldCombo = (MulComboEdit) this.getView().getControl("billfieldoptions");
        billFieldCombo.setComboItems(fieldComboItemList);
    }

    protected void initFromAcctRule() {
        // Only an F7 new action passes these parameters. dyn_param is a JSON map whose
        // RefField_srcBillType and RefField_srcBillEntry entries give the source bill and the
        // entry.
        String is_f7_click_new = (String) this.getView().getFormShowParameter().getCustomParam("is_f7_click_new");
        if ("true".equals(is_f7_click_new)) {
            String conditionUsage = (String) this.getView().getFormShowParameter().getCustomParam("condition_usage");
            this.getModel().setValue("usage", conditionUsage);

            String referenceFieldInfo = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
            Map<String, String> param = (Map<String, String>) SerializationUtils.fromJsonString(referenceFieldInfo, Map.class);

            String srcBillType = param.get("RefField_srcBillType");
            String srcBillEntry = param.get("RefField_srcBillEntry");

            this.getModel().setValue("srcbill", srcBillType);
            this.getModel().setValue("srcentry", srcBillEntry);

            // Adds the target field named in the caller's parameters, then locks usage, bill and
            // entry so they keep the caller's values.
            addTargetFieldFromRule();

            this.getView().setEnable(Boolean.FALSE, "usage", "srcbill", "srcentry");
        }
    }

    /**
     * 初始化条件符下拉列表
     */
    private void initOperatorComboList() {
        // Operators flagged invisible are left out. Each item's value is the operator key string
        // that rows store in operator.
        List<ComboItem> items = new ArrayList<>();
        for (ConditionOperatorCodeEnum value : ConditionOperatorCodeEnum.values()) {
            if (value.isVisible() == false) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(value.getName()));
            comboItem.setValue(value.getKey());

            items.add(comboItem);
        }

        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("operator");
        comboEdit.setComboItems(items);
    }

    /**
     * 来源单据分录下拉集合
     *
     * @param sourceBill 来源单据类型id
     */
    private void initSrcBillEntryComboList(String sourceBill) {
        // Lists every entity of the source bill except link entries. The entity name is the item
        // value; it becomes srcentry and is later passed to field lookups as the entry number.
        if (StringUtils.isNotEmpty(sourceBill)) {
            List<ComboItem> items = new ArrayList<>();
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourceBill);
            for (EntityType entityType : mainEntityType.getAllEntities().values()) {
                if (entityType instanceof LinkEntryType) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                comboItem.setValue(entityType.getName());

                items.add(comboItem);
            }

            ComboEdit comboEdit = (ComboEdit) this.getView().getControl("srcentry");
            comboEdit.setComboItems(items);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Runs before the switch and may revert the new value or throw to stop the change when the
        // target field limits are exceeded.
        checkTotalTargetFieldCount(e);

        String key = e.getProperty().getName();
        ChangeData[] change = e.getChangeSet();
        // Row index of the first change. Only the entry-level cases below use it.
        int rowIndex = change[0].getRowIndex();
        switch (key) {
            case "srcbill":
                DynamicObject srcBill = (DynamicObject) change[0].getNewValue();
                // Clearing the source bill is not allowed once one was chosen: the old value is
                // put back and nothing else is reset.
                if (srcBill == null) {
                    DynamicObject oldSrcBill = (DynamicObject) change[0].getOldValue();
                    if (null != oldSrcBill) {
                        this.getModel().setValue("srcbill", oldSrcBill);
                    }
                    break;
                }
                // A new bill invalidates both the entry list and the field list, so both combos
                // are rebuilt and the bill field selection is cleared.
                String billType = srcBill.getString("id");
                this.initSrcBillEntryComboList(billType);
                this.initBillFieldComboList();
                this.getView().getModel().setValue("billfieldoptions", "");

                break;
            case "srcentry":
                this.initBillFieldComboList();
                this.getView().getModel().setValue("billfieldoptions", "");
                break;
            case "field":
                // The field's data type code goes into oprvaluetype, so the operator checks below
                // know what kind of field the row compares. The previous value no longer fits and
                // is cleared.
                PairTuple<DataValueTypeEnum, String> pair = FahConditionSettingUtil.findDataType((String) change[0].getNewValue(), getSourceBill());
                this.getModel().setValue("oprvaluetype", ObjectConverterFactory.getString(Byte.valueOf(pair.getKey().getCode())), change[0].getRowIndex());
                this.getModel().setValue("value_show", null, rowIndex);
                this.getModel().setValue("value", null, rowIndex);
                break;
            case KEY_VALUESETTING_SHOW:
                // Clearing the branch's display text also drops the branch id.
                if (StringUtils.isEmpty(change[0].getNewValue())) {
                    this.getModel().setValue("valuesetting", null);
                }
                break;
            case "value_show":
                if (StringUtils.isEmpty(change[0].getNewValue())) {
                    this.getModel().setValue("value", null, rowIndex);
                }
                break;
            case "operator":
                String oprvaluetype = (String) this.getModel().getValue("oprvaluetype", rowIndex);
                // Operator checks need the field's data type, so an operator chosen before any
                // field is rejected and blanked.
                if (StringUtils.isEmpty(oprvaluetype)) {
                    getView().showErrorNotification(ResManager.loadKDString("请先选择“字段”。", "FahConditionSettingPlugin_22", "fi-ai-formplugin"));
                    this.getModel().setValue("operator", "", rowIndex);
                    return;
                }

                DataValueTypeEnum dataType = DataValueTypeEnum.getEnum(oprvaluetype);
                String oprStr = (String) (change[0].getNewValue());
                if (StringUtils.isNotEmpty(oprStr)) {
                    ConditionOperatorCodeEnum operator = ConditionOperatorCodeEnum.findByKey(ObjectConverterFactory.getInteger(change[0].getNewValue()));
                    // Boolean and numeric fields cannot use In or Not_In. The old operator is
                    // restored and handling stops.
                    if ((dataType == DataValueTypeEnum.Bool || dataType == DataValueTypeEnum.Amount || dataType == DataValueTypeEnum.Decimal || dataType == DataValueTypeEnum.Int)
                            && (operator == ConditionOperatorCodeEnum.In || operator == ConditionOperatorCodeEnum.Not_In)) {
                        getView().showErrorNotification(ResManager.loadKDString("字段为布尔/数值类型时，比较符不允许选择在…中，不在…中。", "FahConditionSettingPlugin_23", "fi-ai-formplugin"));
                        this.getModel().setValue("operator", change[0].getOldValue(), rowIndex);
                        return;
                    }
                    // Date fields refuse Equal, Not_Equal, In and Not_In, and the old operator is
                    // restored.
                    if (dataType == DataValueTypeEnum.Date && (operator == ConditionOperatorCodeEnum.Equal || operator == ConditionOperatorCodeEnum.Not_Equal || operator == ConditionOperatorCodeEnum.In || operator == ConditionOperatorCodeEnum.Not_In)) {
                        getView().showErrorNotification(ResManager.loadKDString("字段为日期类型时，比较符不允许选择等于、不等于、在…中、不在…中。", "FahConditionSettingPlugin_24", "fi-ai-formplugin"));
                        this.getModel().setValue("operator", change[0].getOldValue(), rowIndex);
                        return;
                    }

                    // Only nodes using Equal may hold several if-rows, so leaving Equal is refused
                    // while the node has more than one. Example: node N2 has two if-rows; changing
                    // one of them from Equal counts two if-rows and restores Equal.
                    ConditionOperatorCodeEnum oldOperator = ConditionOperatorCodeEnum.findByKey(ObjectConverterFactory.getInteger(change[0].getOldValue(), -999));
                    if (operator != ConditionOperatorCodeEnum.Equal && oldOperator == ConditionOperatorCodeEnum.Equal) {
                        int nodeIfRowCount = 0;
                        String nodeNum = (String) this.getView().getModel().getValue("node", rowIndex);
                        for (DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
                            if (!nodeNum.equals(row.getString("node"))) {
                                continue;
                            }
                            if ("0".equals(row.getString("entrytype"))) {
                                nodeIfRowCount++;
                                if (nodeIfRowCount > 1) {
                                    getView().showErrorNotification(ResManager.loadKDString("仅支持在比较符为“等于”的节点设置多分支，当前节点存在多分支，请删除分支后修改比较符。", "FahConditionSettingPlugin_36", "fi-ai-formplugin"));
                                    this.getModel().setValue("operator", change[0].getOldValue(), rowIndex);
                                    return;
                                }
                            }
                        }
                    }
                }

                // A new operator changes how value is read, so value and its text are cleared,
                // except during binding.
                if (!"true".equals(getPageCache().get("isInit"))) {
                    this.getModel().setValue("value_show", null, rowIndex);
                    this.getModel().setValue("value", null, rowIndex);
                }
                break;
            case "usage":
                // Switching to or from dispatch scheme changes panel visibility and the
                // value-setting caption.
                boolean isDispatchScheme = FahMulConditionUsageEnum.DISPATCH_SCHEME.getCode().equals(change[0].getNewValue());
                setDisplayByUsage(isDispatchScheme);
                break;
            default:
                break;
        }

        // Any change to source, usage or target field selection rebuilds the columns and refreshes
        // every row's texts.
        if (targetFieldControlSet.contains(key)) {
            initEntryTargetFieldDisplay();
        }
        if (entryTargetFieldSet.contains(key) || entryEvtLineTargetFieldSet.contains(key)) {
            // Clearing a dynamic column's text removes that target field's configuration from the
            // current branch in the cache; the row keeps its branch id.
            if (StringUtils.isEmpty(change[0].getNewValue())) {
                Map<String, Map<String, DynamicExtractFieldValueSetData>> allFieldCfgMap = getAllTargetFieldCfgFromPageCache();
                Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();

                Long branchId = (Long) this.getView().getModel().getValue("valuesetting");
                // computeIfAbsent lets the removal proceed for a branch that has no cached map
                // yet.
                Map<String, DynamicExtractFieldValueSetData> oneRowFieldCfgMap = allFieldCfgMap.computeIfAbsent(String.valueOf(branchId), k -> new HashMap<>(4));

                ThreeTuple<String, Long, String> fieldInfo = fieldInfoMap.get(key);
                String targetFieldNum = fieldInfo.item1;
                Long asstActTypeId = fieldInfo.item2;
                oneRowFieldCfgMap.remove(FahConditionSettingUtil.concatKey(targetFieldNum, asstActTypeId));

                // Written back because getAllTargetFieldCfgFromPageCache returned a copy.
                cacheAllFieldCfgMap(allFieldCfgMap);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_addnode":
                // With no selection the new node goes after the last row. With an empty table, row
                // stays -1.
                int row = getSelectedRow();
                if (row == -1) {
                    row = this.getView().getModel().getEntryRowCount("entryentity") - 1;
                }
                String currentSN;
                int insertRowIndex;// 插入行数
                if (row == -1) {
                    // An empty table starts from N0, so the first node becomes N1 at index 0.
                    currentSN = "N0";
                    insertRowIndex = 0;
                } else {
                    currentSN = (String) this.getView().getModel().getValue("node", row);
                    // The insertion point is just after the last row of the selected node.
                    insertRowIndex = findNextRowIndex(currentSN);
                }

                String serialNumber = getNextSN(currentSN);
                // Nodes after the current one are renumbered up by one before the insert, so the
                // new number is free. Example: with N1, N2, N3 and N1 selected, N2 becomes N3, N3
                // becomes N4, and the new node takes N2. nextnode links are shifted the same way.
                Map<String, String> nodeNumChangeMap = getNodeNumChangeMap(currentSN, false);
                changeNodeNum(nodeNumChangeMap);
                // Each new node starts with one if-row that shows its number and one else-row
                // whose node_show stays empty.
                int positiveEntry = this.getModel().insertEntryRow("entryentity", insertRowIndex++);
                this.getModel().setValue("node", serialNumber, positiveEntry);
                this.getModel().setValue("node_show", serialNumber, positiveEntry);
                this.getModel().setValue("entrytype", "0", positiveEntry);
                int negativeEntry = this.getModel().insertEntryRow("entryentity", insertRowIndex);
                this.getModel().setValue("node", serialNumber, negativeEntry);
                this.getModel().setValue("entrytype", "1", negativeEntry);
                this.getView().updateView("entryentity");
                break;

            case "btn_deletenode":
                // Deleting a node needs a selected row.
                int row1 = getSelectedRow();
                if (row1 == -1) {
                    return;
                }
                String currentSN1 = (String) this.getView().getModel().getValue("node", row1);
                // Computed before deletion so it sees the current numbering. Later nodes shift
                // down by one, and the deleted node maps to an empty string, which clears nextnode
                // links that pointed to it. Example: deleting N2 from N1, N2, N3 maps N3 to N2 and
                // N2 to an empty string.
                Map<String, String> nodeNumChangeMap1 = this.getNodeNumChangeMap(currentSN1, true);
                String node = (String) this.getModel().getValue("node", row1);

                List<Integer> deleteRows = new LinkedList<>();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                int index = 0;
                for (DynamicObject entry : entryEntity) {
                    // Collects every row of the node, if-rows and else-row alike. The indexes are
                    // gathered first and deleted in one call.
                    if (node.equalsIgnoreCase(entry.getString("node"))) {
                        deleteRows.add(index);
                    }
                    index++;
                }
                if (!deleteRows.isEmpty()) {
                    int[] indexes = new int[deleteRows.size()];
                    for (int i = 0; i < deleteRows.size(); i++) {
                        indexes[i] = deleteRows.get(i);
                    }

                    this.getModel().deleteEntryRows("entryentity", indexes);
                }

                // Renumbering after deletion touches only the remaining rows, using the map built
                // before it.
                changeNodeNum(nodeNumChangeMap1);
                getView().updateView("entryentity");
                break;
            case BTN_save_with_check_ref:
            case BTN_pub_with_check_ref:
            case BTN_QUERY_REF:
                // Save, publish and reference query share one flow in which references to this
                // condition are considered first.
                String usage = (String) this.getModel().getValue("usage");
                // 事件调度方案特殊处理
                if (FahMulConditionUsageEnum.DISPATCH_SCHEME.getCode().equals(usage)) {
                    // Dispatch schemes save or publish without a reference check. Their query
                    // button shows the references from queryReferenceForAll as a message.
                    if (BTN_save_with_check_ref.equals(itemKey)) {
                        this.getView().invokeOperation("save");
                        break;
                    }
                    if (BTN_pub_with_check_ref.equals(itemKey)) {
                        this.getView().invokeOperation("publish");
                        break;
                    }
                    String msg = FahConditionSettingUtil.queryReferenceForAll(getModelId(), usage, getSourceBill());
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showMessage(msg);
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("未查询到引用数据。", "FahConditionSettingPlugin_30", "fi-ai-formplugin"));
                    }
                } else {
                    // Returns whether references exist plus a JSON description of them, which is
                    // passed unchanged to the reference popup.
                    PairTuple<Boolean, String> refPair = FahAcctRuleUniversalCheckRefUtil.checkAndGetReference(getModelId(), null, FahMulConditionUsageEnum.parseByCode(usage), null);
                    if (refPair.getKey()) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("fah_condition_ref");
                        showParameter.setResizable(true);
                        showParameter.setCustomParam("cacheKey_selectConditionId", String.valueOf(getModelId()));
                        showParameter.setCustomParam("condition_usage", usage);
                        showParameter.setCustomParam("DYN_PARAM_conditionRefInfoMapJsonStr", refPair.getValue());
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        // For save and publish, the popup acts as a confirmation. The real
                        // operation runs in closedCallBack under the same action key when the
                        // popup returns true.
                        if (BTN_save_with_check_ref.equals(itemKey) || BTN_pub_with_check_ref.equals(itemKey)) {
                            showParameter.setCustomParam("btn_confirmsave", "true");
                            // 关闭回调中执行保存或发布
                            showParameter.setCloseCallBack(new CloseCallBack(this, itemKey));
                        }
                        this.getView().showForm(showParameter);
                    } else {
                        // With no references, save and publish run at once, and the query button
                        // only reports that nothing was found.
                        if (BTN_save_with_check_ref.equals(itemKey)) {
                            this.getView().invokeOperation("save");
                            break;
                        }
                        if (BTN_pub_with_check_ref.equals(itemKey)) {
                            this.getView().invokeOperation("publish");
                            break;
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("未查询到引用数据。", "FahConditionSettingPlugin_30", "fi-ai-formplugin"));
                    }
                }
                break;

            case "btn_close":
                String is_f7_click_new = (String) this.getView().getFormShowParameter().getCustomParam("is_f7_click_new");
                String is_f7_click_copy = (String) this.getView().getFormShowParameter().getCustomParam("is_f7_click_copy");
                Boolean isF7New = ObjectConverterFactory.getBoolean(is_f7_click_new, Boolean.FALSE);
                Boolean isF7Copy = ObjectConverterFactory.getBoolean(is_f7_click_copy, Boolean.FALSE);
                // A new or copied record opened from F7 returns its id only if something changed.
                // An edit-status form always returns its id. In every case the form then closes.
                if ((isF7New || isF7Copy) && getView().getModel().getDataChanged()) {
                    this.getView().returnDataToParent(getModelId());
                } else if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
                    this.getView().returnDataToParent(getModelId());
                }
                this.getView().close();
                break;

            default:
                break;
        }
    }

    /**
     * Returns the index after the last row of the node. Example: rows N1, N1, N2, N2 with N1 give
     * 2. A node that is not found gives 1.
     */
    protected int findNextRowIndex(String currentSN) {
        int rowIndex = 0;
        int nodeMaxRowIndex = 0;
        for (DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
            String currNodeNum = row.getString("node");
            if (Objects.equals(currNodeNum, currentSN)) {
                nodeMaxRowIndex = rowIndex;
            }
            rowIndex += 1;
        }
        return nodeMaxRowIndex + 1;
    }

    /**
     * Applies the old-to-new number map to node, to node_show only where it is shown (so grouping
     * stays), and to nextnode. containsKey is checked separately from get, so a mapping to an
     * empty string, used for deleted nodes, is still applied.
     */
    protected void changeNodeNum(Map<String, String> nodeNumChangeMap) {
        int entryRowCount = this.getView().getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            String nodeNum = (String) this.getView().getModel().getValue("node", i);
            String newNodeNum = nodeNumChangeMap.get(nodeNum);
            if (nodeNumChangeMap.containsKey(nodeNum)) {
                this.getView().getModel().setValue("node", newNodeNum, i);
                String nodeNum_show = (String) this.getView().getModel().getValue("node_show", i);
                if (StringUtils.isNotEmpty(nodeNum_show)) {
                    this.getView().getModel().setValue("node_show", newNodeNum, i);
                }
            }
            String nextNodeNum = (String) this.getView().getModel().getValue("nextnode", i);
            String newNextNodeNum = nodeNumChangeMap.get(nextNodeNum);
            if (nodeNumChangeMap.containsKey(nextNodeNum)) {
                this.getView().getModel().setValue("nextnode", newNextNodeNum, i);
            }
        }
    }

    /**
     * Node numbers are N followed by an integer. Each distinct node with a higher number gets a
     * new number, assigned in order of first appearance in the grid. Numbering starts at current+2
     * for inserts, leaving current+1 free, or at current for deletes, filling the gap. Rows repeat
     * per node, so numbers already mapped are skipped.
     */
    protected Map<String, String> getNodeNumChangeMap(String currentSN, boolean isDelete) {
        Map<String, String> nodeNumChangeMap = new HashMap<>(8);
        int currSN = ObjectConverterFactory.getInteger(currentSN.substring("N".length()));
        int nextSN = isDelete ? currSN : currSN + 2;
        for (DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
            String row_SN = row.getString("node");
            if (nodeNumChangeMap.containsKey(row_SN)) {
                continue;
            }
            int rowSN = ObjectConverterFactory.getInteger(row_SN.substring("N".length()));
            if (rowSN > currSN) {
                nodeNumChangeMap.put(row_SN, "N" + nextSN);
                nextSN++;
            }
        }
        if (isDelete) {
            nodeNumChangeMap.put(currentSN, "");
        }
        return nodeNumChangeMap;
    }

    /**
     * Example: N4 gives N5.
     */
    protected static String getNextSN(String currentSN) {
        int nextSN = ObjectConverterFactory.getInteger(currentSN.substring("N".length())) + 1;
        return "N" + nextSN;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Every click needs a source bill, an entry and a usage; without them a tip is shown and
        // nothing opens.
        String key = ((Control) evt.getSource()).getKey();
        String sourceBill = getSourceBill();
        String entryNumber = getEntryNumber();
        FahMulConditionUsageEnum usageEnum = getUsageEnum();
        if (StringUtils.isEmpty(sourceBill) || StringUtils.isEmpty(entryNumber)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择来源单据和单据分录。", "FahConditionSettingPlugin_31", "fi-ai-formplugin"));
            return;
        }

        if (null == usageEnum) {
            getView().showTipNotification(ResManager.loadKDString("请选择用途。", "FahConditionSettingPlugin_32", "fi-ai-formplugin"));
            return;
        }

        switch (key) {
            case KEY_TARGETFIELD_SHOW:
                // Checks bill and entry again one by one, so the error names the missing one.
                if (isSkipNextOp(sourceBill, entryNumber)) {
                    return;
                }

                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("fah_targetfield_set");
                // The popup receives this record's id, the entity whose fields are offered (from
                // getTargetEntity), the usage and the system flag. Its result comes back under
                // KEY_TARGETFIELD_SHOW.
                parameter.setCustomParam("targetfield", getModelId());
                parameter.setCustomParam("targetentity", getTargetEntity(usageEnum, sourceBill));
                parameter.setCustomParam("condition_usage", usageEnum.getCode());
                parameter.setCustomParam("issystem", getModel().getValue("issystem")); // 系统
                parameter.setCustomParam("is_f7_click_new", this.getView().getFormShowParameter().getCustomParam("is_f7_click_new"));
                parameter.setCustomParam("sourceBill", sourceBill);
                parameter.setCustomParam("entryNumber", entryNumber);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, KEY_TARGETFIELD_SHOW));
                getView().showForm(parameter);
                break;
            case "fieldname":
                if (isSkipNextOp(sourceBill, entryNumber)) {
                    return;
                }
                showBillFieldTee("fieldname");
                break;
            case KEY_VALUESETTING_SHOW:
            case KEY_HEADVALUESETTING_SHOW:
                // 事件调度方案特殊处理
                if (isIsDispatchScheme()) {
                    showEvtRuleSelectForm(entryNumber, sourceBill);
                } else {
                    // The branch id comes from the selected row for valuesetting_show and from the
                    // head for headvaluesetting_show; a null id means a new branch.
                    // checkAndGetTargetFieldInfo also checks the target fields before the popup
                    // opens.
                    Long branchId = KEY_VALUESETTING_SHOW.equals(key) ? (Long) this.getModel().getValue("valuesetting", getSelectedRow()) : (Long) this.getModel().getValue("headvaluesetting");
                    DynamicObject dataEntity = this.getView().getModel().getDataEntity();
                    List<ThreeTuple<String, Long, String>> targetFieldList = FahConditionSettingUtil.checkAndGetTargetFieldInfo(dataEntity);

                    BillShowParameter parameter1 = new BillShowParameter();
                    parameter1.setFormId("fah_condition_extract");
                    parameter1.setCustomParam("branchid", branchId);
                    parameter1.setCustomParam("targetfieldinfo", JSON.toJSONString(targetFieldList));
                    parameter1.setCustomParam("sourcebill", sourceBill);
                    parameter1.setCustomParam("entrynumber", entryNumber);
                    parameter1.setCustomParam("ruleid", getModelId());
                    parameter1.setCustomParam("condition_usage", getModel().getValue("usage"));
                    parameter1.setCustomParam("issystem", getModel().getValue("issystem"));
                    parameter1.getOpenStyle().setShowType(ShowType.Modal);
                    parameter1.setCloseCallBack(new CloseCallBack(this, key));
                    getView().showForm(parameter1);
                }
                break;
            case "value_show":
                // The selected row needs both a field and an operator before any value picker
                // opens.
                String field = (String) this.getModel().getValue("field", getSelectedRow());
                if (StringUtils.isEmpty(field)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择字段。", "FahConditionSettingPlugin_5", "fi-ai-formplugin"));
                    return;
                }

                String operator = (String) this.getModel().getValue("operator", getSelectedRow());
                if (StringUtils.isEmpty(operator)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择比较符。", "FahConditionSettingPlugin_6", "fi-ai-formplugin"));
                    return;
                }

                // FieldEqual and FieldNotEqual pick another field from the bill field tree. Every
                // other operator picks a constant.
                if (!operator.equals(ConditionOperatorCodeEnum.FieldEqual.getKey()) && !operator.equals(ConditionOperatorCodeEnum.FieldNotEqual.getKey())) {
                    // Tuple of lookup entity, property read as the value, assistant data group id,
                    // and a flag. When a lookup entity is present, the field references base data
                    // and is chosen from a list.
                    FourTuple<String, String, Long, Boolean> fourTuple = FahConditionSettingUtil.queryBasePropEntity(field, sourceBill);
                    if (fourTuple != null && StringUtils.isNotEmpty(fourTuple.item1)) {
                        // In and Not_In allow choosing several records.
                        boolean isMulti = operator.equals(ConditionOperatorCodeEnum.In.getKey()) || operator.equals(ConditionOperatorCodeEnum.Not_In.getKey());
                        ListShowParameter param = ShowFormHelper.createShowListForm(fourTuple.item1, isMulti);
                        param.setLookUp(true);
                        // Assistant data is limited to the group given by the tuple's third item.
                        if ("bos_assistantdata_detail".equals(fourTuple.item1)) {
                            param.getListFilterParameter().getQFilters().add(new QFilter("group", "=", fourTuple.item3));
                        }
                        // When the tuple's fourth item is true, the stored selection is
                        // preselected in the list.
                        if (Boolean.TRUE.equals(fourTuple.item4)) {
                            setSelectedRowsFromValue(param, isMulti);
                        }

                        StyleCss css = new StyleCss();
                        css.setWidth("1068");
                        css.setHeight("648");
                        param.getOpenStyle().setInlineStyleCss(css);
                        param.getOpenStyle().setShowType(ShowType.Modal);
                        param.setShowUsed(true);
                        param.setShowTitle(false);
                        param.setShowQuickFilter(true);
                        param.setIsolationOrg(false);

                        param.setHasRight(true); // 单据列表中无视权限 全部显示
                        param.setCloseCallBack(new CloseCallBack(this, "value_show_baseprop"));
                        this.getView().showForm(param);
                    } else {
                        String fieldName = (String) this.getModel().getValue("field", getSelectedRow());
                        FormShowParameter param = new FormShowParameter();
                        param.setFormId("fah_constant_value");

                        // Reuses the stored constant when the row has one; otherwise it starts a
                        // constant typed from the field.
                        ConstantValue constantValue = getConstantValue(fieldName);
                        // In and Not_In take a list of strings, so the data type is overridden to
                        // Mul_String.
                        if (operator.equals(ConditionOperatorCodeEnum.In.getKey()) || operator.equals(ConditionOperatorCodeEnum.Not_In.getKey())) {
                            constantValue.setDataType(DataValueTypeEnum.Mul_String);
                        }
                        param.setCustomParam("value", SerializationUtils.toJsonString(constantValue));
                        param.setCustomParam("detailselect", Boolean.TRUE.toString());

                        StyleCss style = new StyleCss();
                        style.setWidth("400");
                        style.setHeight("140");
                        param.getOpenStyle().setInlineStyleCss(style);
                        param.setCloseCallBack(new CloseCallBack(this, "value_show_constant"));
                        param.getOpenStyle().setShowType(ShowType.Modal);
                        param.setHasRight(true);
                        this.getView().showForm(param);
                    }
                } else {
                    showBillFieldTee("value_show");
                }
                break;
            default:
                break;
        }

        // A dynamic column click matches no case in the switch and opens that column's extract
        // popup here.
        if (entryTargetFieldSet.contains(key)) {
            showDynamicForm(key, usageEnum, sourceBill, entryNumber);
        }

    }

    protected void showDynamicForm(String field, final FahMulConditionUsageEnum usageEnum, String sourceBill, String entryNumber) {
        // Event-line columns hold a plain flag typed into the grid, which beforeDoOperation turns
        // into a constant on save, so no popup opens.
        if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
            // 事件行本身就是条件
            return;
        }

        Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();
        ThreeTuple<String, Long, String> fieldInfo = fieldInfoMap.get(field);
        if (null != fieldInfo) {
            // The current row's branch id. A branch without a cached configuration gives a null
            // configuration, so the popup opens empty.
            Long branchId = (Long) this.getView().getModel().getValue("valuesetting");
            Map<String, Map<String, DynamicExtractFieldValueSetData>> fieldCfgMap = getAllTargetFieldCfgFromPageCache();
            Map<String, DynamicExtractFieldValueSetData> oneRowFieldCfgMap = fieldCfgMap.getOrDefault(String.valueOf(branchId), new HashMap<>(0));

            String targetFieldNum = fieldInfo.item1;
            Long asstActTypeId = fieldInfo.item2;
            DynamicExtractFieldValueSetData targetFieldCfg = oneRowFieldCfgMap.get(FahConditionSettingUtil.concatKey(targetFieldNum, asstActTypeId));

            String srcPage;
            String srcPageField;
            // Bill-field usage edits through the condition extract page's field. Other usages look
            // up the extract field settings for the target field kind and throw when there are
            // none.
            if (usageEnum == FahMulConditionUsageEnum.BILL_FIELD) {
                srcPage = "fah_condition_extract";
                srcPageField = "valueextract_wb_show";
            } else {
                FahTargetFieldEnum targetFieldEnum = FahTargetFieldEnum.findByNumber(fieldInfo.item1);
                // 账户规则 科目、维度类型、维度
                DynamicExtractFieldCfg cfg = FahConditionSettingUtil.queryDynExtFldForShowForm(false, targetFieldEnum);
                if (null == cfg) {
                    throw new KDBizException("not found DynamicExtractFieldCfg:" + fieldInfo.item1);
                }
                srcPage = cfg.getSourcePage();
                srcPageField = cfg.getNumber();
                // Asst type columns need the asst type record to build the tree of its dimensions.
                // These values, the cash-flow marker, the exclusions and the reference params are
                // all set on this view's own show parameter before the view is handed to
                // EventRuleUtils.
                if (FahTargetFieldEnum.ASSTACCTTYPE == targetFieldEnum || FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE == targetFieldEnum) {
                    Long asstActId = fieldInfo.item2;
                    if (null != asstActId) {
                        DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(asstActId, "bd_asstacttype");
                        DVFPropWinInputParam param = ExtractFieldUtils.buildTreeParamOfAsst("fah_asstact_set", "assgrp", asstact, sourceBill, entryNumber);
                        this.getView().getFormShowParameter().setCustomParam("param", JSON.toJSONString(param));
                        this.getView().getFormShowParameter().setCustomParam("asstactId", asstActId);
                    }
                    if (FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE == targetFieldEnum) {
                        this.getView().getFormShowParameter().setCustomParam("cacheKey_isCashFlow", Boolean.TRUE);
                    }
                }
            }

            // Condition extract and relation modes are excluded from the offered modes.
            List<ExtractModeEnum> functionExcludeList = new ArrayList<>(2);
            functionExcludeList.add(ExtractModeEnum.CONDITION_EXTRACT);
            functionExcludeList.add(ExtractModeEnum.RELATION);
            this.getView().getFormShowParameter().setCustomParam("function_exclude", JSON.toJSONString(functionExcludeList));

            Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
            this.getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
            // The column key travels as CloseCallBackKey. closedCallBack sends any action id that
            // is a normal column key to closedCallBack_targetFieldCfg.
            this.getView().getFormShowParameter().setCustomParam("CloseCallBackKey", field);

            EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getModelId(), this, srcPage, srcPageField, sourceBill, entryNumber, targetFieldCfg);
        }
    }

    /**
     * Gives the entity whose fields the target field popup offers: the source bill itself for bill
     * fields, event generation rules for event-line conditions, and account rules for account rule
     * and reverse-add-asst usages. A null or any other usage gives an empty string.
     */
    protected static String getTargetEntity(FahMulConditionUsageEnum usageEnum, String srcBillType) {
        if (null == usageEnum) {
            return "";
        }
        switch (usageEnum) {
            case BILL_FIELD:
                return srcBillType;
            case EVT_LINE_CONDITION:
                return "fah_evt_gen_rule";
            case ACCOUNT_RULE:
            case REVERSE_ADD_ASST:
                return "fah_acctrule";
            default:
                return "";
        }
    }

    /**
     * 显示单据字段树
     *
     * @param sourceField 触发的字段标识
     */
    private void showBillFieldTee(String sourceField) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");

        String sourceBill = getSourceBill();
        String entryNumber = getEntryNumber();
        DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam("fah_condition_setting", sourceField, sourceBill, entryNumber);
        String field;
        // The field picker also gets the reference field params and the current field. The value
        // picker gets the current value instead.
        if ("fieldname".equals(sourceField)) {
            String refParam = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber));
            showParameter.setCustomParam("dyn_param", refParam);
            field = (String) this.getView().getModel().getValue("field");
        } else {
            field = (String) this.getView().getModel().getValue("value");
        }
        String paramJson = JSON.toJSONString(param);
        showParameter.setCustomParam("param", paramJson);

        showParameter.setCustomParam("dyn_param_bill_field_tree_field", field);
        showParameter.setCustomParam("param", paramJson);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree replies under the same action key; closedCallBack reads its reply as an array
        // of key and display name.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceField));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开字段列表时，设置已选中值
     *
     * @param param 列表参数
     * @param isMulti 多选
     */
    private void setSelectedRowsFromValue(ListShowParameter param, boolean isMulti) {
        // Preselection applies only to multi-select lists. It reads the stored constant's value as
        // a JSON list of primary keys.
        if (!isMulti) {
            return;
        }
        String constvalue = (String) this.getModel().getValue("value", getSelectedRow());
        if (StringUtils.isEmpty(constvalue)) {
            return;
        }

        try {
            ConstantValue constantValue = SerializationUtils.fromJsonString(constvalue, ConstantValue.class);
            if (constantValue == null || StringUtils.isEmpty(constantValue.getValue())) {
                return;
            }
            List<Object> pks = FahSerializeHelper.fromJsonString(String.valueOf(constantValue.getValue()), List.class);
            // Only lists made purely of numbers are used as selected primary keys. Anything else,
            // including a parse failure caught below, leaves the list without preselection.
            if (CollectionUtils.isNotEmpty(pks) && pks.stream().allMatch(pk -> pk instanceof Number)) {
                param.setSelectedRows(pks.toArray());
            }
        } catch (Exception e) {
            // do nothing
        }

    }

    /**
     * Keeps an existing constant so the editor opens with it. A new constant takes the field's
     * type; BaseProp fields keep their entity, and AssistProp fields keep their group id parsed as
     * a long.
     */
    private ConstantValue getConstantValue(String fieldName) {
        String constvalue = (String) this.getModel().getValue("value", getSelectedRow());
        if (StringUtils.isNotEmpty(constvalue)) {
            return SerializationUtils.fromJsonString(constvalue, ConstantValue.class);
        }

        PairTuple<DataValueTypeEnum, String> pair = FahConditionSettingUtil.findDataType(fieldName, getSourceBill());
        ConstantValue constantValue = new ConstantValue();
        DataValueTypeEnum dataType = pair.getKey();
        if (null != dataType) {
            constantValue.setDataType(dataType);
            switch (dataType) {
                case BaseProp:
                    if (StringUtils.isNotEmpty(pair.getValue())) {
                        constantValue.setBaseProp(pair.getValue());
                    }
                    break;
                case AssistProp:
                    if (StringUtils.isNotEmpty(pair.getValue())) {
                        constantValue.setAssistProp(ObjectConverterFactory.getLong(pair.getValue()));
                    }
                    break;
                default:
                    break;
            }
        }
        return constantValue;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Clears the business-changed state of cfgjson on the head and of valuesetting on each
        // row, so differences in these fields alone do not count as business changes when the form
        // closes.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        Set<String> ignoreFieldKeys_head = new HashSet<>();
        Set<String> ignoreFieldKeys_entry = new HashSet<>();
        ignoreFieldKeys_head.add("cfgjson");
        ignoreFieldKeys_entry.add("valuesetting");

        Map<String, IDataEntityProperty> allFields = this.getView().getModel().getDataEntityType().getAllFields();
        for (final String ignoreFieldKey : ignoreFieldKeys_head) {
            IDataEntityProperty property = allFields.get(ignoreFieldKey);
            if (property instanceof ISimpleProperty) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }

        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject row : entryEntity) {
            for (final String ignoreFieldKey : ignoreFieldKeys_entry) {
                IDataEntityProperty property = allFields.get(ignoreFieldKey);
                row.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }

        // Dynamic column properties take the target field captions from the cached map as their
        // display names.
        Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();
        for (Map.Entry<String, ThreeTuple<String, Long, String>> fieldInfo : fieldInfoMap.entrySet()) {
            String columnNum = fieldInfo.getKey();
            IDataEntityProperty property = allFields.get(columnNum);
            if (null != property) {
                property.getDisplayName().setLocaleValue(fieldInfo.getValue().item3);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        switch (evt.getActionId()) {
            case BTN_save_with_check_ref:
            case BTN_pub_with_check_ref:
                // The reference popup returns true to continue; the action key decides between
                // save and publish.
                boolean needSave = ObjectConverterFactory.getBoolean(returnData, Boolean.FALSE);
                if (needSave) {
                    String op = BTN_save_with_check_ref.equals(evt.getActionId()) ? "save" : "publish";
                    this.getView().invokeOperation(op);
                }
                break;
            case "dispatch_scheme_select":
                // The rule group picker returns JSON. Not-create is stored as branch -1; otherwise
                // the row gets the group id and full name, and a cached copy lets later display
                // find the name.
                EventGenRuleGrp eventGenRuleGrp = FahSerializeHelper.fromJsonString((String) returnData, EventGenRuleGrp.class);
                if (eventGenRuleGrp != null) {
                    int rowIndex = getSelectedRow();
                    if (eventGenRuleGrp.isNotCreateEvt()) {
                        this.getModel().setValue("valuesetting", -1L, rowIndex);
                        this.getModel().setValue(KEY_VALUESETTING_SHOW, ResManager.loadKDString("不生成事件", "FahConditionSettingPlugin_29", "fi-ai-formplugin"), rowIndex);
                    } else {
                        this.getModel().setValue("valuesetting", eventGenRuleGrp.getId(), rowIndex);
                        this.getModel().setValue(KEY_VALUESETTING_SHOW, EventDispatchSchemeUtils.getFullName(eventGenRuleGrp), rowIndex);
                        EventDispatchSchemeUtils.cacheSchemeEntryData(getPageCache(), eventGenRuleGrp);
                    }
                }
                break;
            case KEY_VALUESETTING_SHOW:
                // A non-zero primary key from the extract popup becomes the selected row's branch
                // id and shows the set text. Zero or null leaves the row unchanged.
                Long pk = ObjectConverterFactory.getLong(returnData);
                if (pk != null && pk != 0) {
                    this.getModel().setValue(KEY_VALUESETTING_SHOW, ResManager.loadKDString("已设置", "FahConditionSettingPlugin_1", "fi-ai-formplugin"), getSelectedRow());
                    this.getModel().setValue("valuesetting", pk, getSelectedRow());
                }
                break;
            case KEY_HEADVALUESETTING_SHOW:
                Long pk2 = ObjectConverterFactory.getLong(returnData);
                if (pk2 != null && pk2 != 0) {
                    this.getModel().setValue(KEY_HEADVALUESETTING_SHOW, ResManager.loadKDString("已设置", "FahConditionSettingPlugin_1", "fi-ai-formplugin"));
                    this.getModel().setValue("headvaluesetting", pk2);
                }
                break;
            case KEY_TARGETFIELD_SHOW:
                if (returnData != null) {
                    // The target field popup returns a boolean that says whether any target field
                    // is set.
                    if (ObjectConverterFactory.getBoolean(returnData)) {
                        this.getModel().setValue(KEY_TARGETFIELD_SHOW, ResManager.loadKDString("已设置", "FahConditionSettingPlugin_1", "fi-ai-formplugin"));
                    } else {
                        this.getModel().setValue(KEY_TARGETFIELD_SHOW, "");
                    }
                }
                break;
            case "fieldname":
                // The tree returns the field key first and its display name second.
                String[] returnDataField = (String[]) evt.getReturnData();
                if (null != returnDataField) {
                    this.getModel().setValue("field", returnDataField[0]);
                    this.getModel().setValue("fieldname", returnDataField[1]);
                }
                break;
            case "value_show":
                String[] returnDataField1 = (String[]) evt.getReturnData();
                if (null != returnDataField1) {
                    this.getModel().setValue("value", returnDataField1[0]);
                    this.getModel().setValue("value_show", returnDataField1[1]);
                }
                break;
            case "value_show_constant":
                // The constant editor returns ConstantValue JSON, which is stored as is, while the
                // display text shows the raw value.
                if (StringUtils.isNotEmpty((String) returnData)) {
                    ConstantValue fieldValue = SerializationUtils.fromJsonString((String) returnData, ConstantValue.class);
                    this.getModel().setValue("value", returnData, getSelectedRow());
                    this.getModel().setValue("value_show", fieldValue.getValue(), getSelectedRow());
                }
                break;
            case "value_show_baseprop":
                String operator = (String) this.getModel().getValue("operator", getSelectedRow());
                String oprvaluetype = (String) this.getModel().getValue("oprvaluetype", getSelectedRow());
                DataValueTypeEnum dataType = DataValueTypeEnum.getEnum(oprvaluetype);
                // Multi-selection is decided the same way as when the list opened. A single choice
                // is stored with the field's own data type; several choices are stored as
                // Mul_String.
                boolean isMulti = operator.equals(ConditionOperatorCodeEnum.In.getKey()) || operator.equals(ConditionOperatorCodeEnum.Not_In.getKey());
                String field = (String) this.getModel().getValue("field", getSelectedRow());

                FourTuple<String, String, Long, Boolean> fourTuple = FahConditionSettingUtil.queryBasePropEntity(field, getSourceBill());
                if (fourTuple != null && returnData != null) {
                    // The selected primary keys are reloaded to read the property named by the
                    // tuple's second item, so the stored value holds that property rather than the
                    // keys.
                    final Set<Object> pks = ((ListSelectedRowCollection) returnData).stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());

                    DynamicObjectCollection col = QueryServiceHelper.query(fourTuple.item1, fourTuple.item2, new QFilter[]{new QFilter("id", "in", pks)});

                    ConstantValue constantValue = new ConstantValue();
                    // For flagged fields, the constant also records the entity and the group.
                    if (fourTuple.item4) {
                        constantValue.setBaseProp(fourTuple.item1);
                        constantValue.setAssistProp(fourTuple.item3);
                    }

                    // Example: choosing two records for an In condition stores a JSON array of
                    // their two property values as a Mul_String constant.
                    if (isMulti) {
                        List<Object> collect = col.stream().map(o -> o.get(fourTuple.item2)).collect(Collectors.toList());
                        String valueStr = FahSerializeHelper.toJsonString(collect);
                        constantValue.setValue(valueStr);
                        constantValue.setDataType(DataValueTypeEnum.Mul_String);
                    } else {
                        constantValue.setValue(col.get(0).get(fourTuple.item2));
                        constantValue.setDataType(dataType);
                    }
                    this.getModel().setValue("value", SerializationUtils.toJsonString(constantValue), getSelectedRow());
                    this.getModel().setValue("value_show", ConstantValueUtil.getDescription(constantValue), getSelectedRow());
                }
                break;
            default:
                break;
        }

        if (entryTargetFieldSet.contains(evt.getActionId())) {
            closedCallBack_targetFieldCfg(evt);
        }
    }

    protected void closedCallBack_targetFieldCfg(ClosedCallBackEvent evt) {
        // The popup returns a map whose dynFldVal entry is a Base64-serialized
        // DynamicExtractFieldValueSetData. Without data or without that entry, the cache and the
        // row stay unchanged.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }

        Map<String, String> returnDataMap;
        if (returnData instanceof Map) {
            returnDataMap = (Map<String, String>) returnData;
        } else {
            returnDataMap = Collections.emptyMap();
        }

        // Bill-field usage selects a different extract field setting in the lookup below.
        boolean billField = (getUsageEnum() == FahMulConditionUsageEnum.BILL_FIELD);
        // 取值设置交互数据
        String dyn_fld_val = returnDataMap.get("dynFldVal");
        if (StringUtils.isEmpty(dyn_fld_val)) {
            return;
        }

        DynamicExtractFieldValueSetData data = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(dyn_fld_val);

        Map<String, Map<String, DynamicExtractFieldValueSetData>> allFieldCfgMap = getAllTargetFieldCfgFromPageCache();
        Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();

        // The action id is the column key, which the cached map turns back into the target field
        // number and the asst type id.
        ThreeTuple<String, Long, String> fieldInfo = fieldInfoMap.get(evt.getActionId());
        String targetFieldNum = fieldInfo.item1;
        Long asstActTypeId = fieldInfo.item2;

        int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");

        // 字段取值设置界面交互数据中 分支编码可能与当前行不一致
        // 所以优先使用当前行对应的分支编码
        Long oldBranchId = (Long) this.getModel().getValue("valuesetting", rowIndex);
        // A row that already has a branch keeps it, so all columns of one row share one branch.
        // Only a row without one adopts the popup's branch id.
        if (null != oldBranchId && 0L != oldBranchId) {
            data.setBranchId(oldBranchId);
        }

        Long branchId = data.getBranchId();
        Map<String, DynamicExtractFieldValueSetData> oneRowFieldCfgMap = allFieldCfgMap.computeIfAbsent(String.valueOf(branchId), k -> new HashMap<>(4));
        FahTargetFieldEnum type = FahTargetFieldEnum.findByNumber(targetFieldNum);
        DynamicExtractFieldCfg extractFieldCfg = FahConditionSettingUtil.queryDynExtFld(billField, type);
        // Each value set is stamped with the source bill, the extract field setting, and the
        // target field number as filter rule. Asst type columns also carry the asst type id and
        // mark the data as asst data.
        for (DynamicExtractFieldValueSet valueSet : data.getFieldValueSetList()) {
            valueSet.setBillType(getSourceBill());
            valueSet.setDynExtFieldCfg(extractFieldCfg);
            valueSet.setFilterRule(targetFieldNum);
            if (type == FahTargetFieldEnum.ASSTACCTTYPE || type == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE) {
                valueSet.setAsstActId(asstActTypeId);
                data.setAsstAct(true);
            }
        }
        // Stored under the same composite key used everywhere else, replacing any earlier
        // configuration of that field in the branch.
        oneRowFieldCfgMap.put(FahConditionSettingUtil.concatKey(targetFieldNum, asstActTypeId), data);

        cacheAllFieldCfgMap(allFieldCfgMap);

        // Writing the branch id links the row to its cached configurations; save uses this link to
        // decide which branches to keep.
        this.getModel().setValue("valuesetting", branchId, rowIndex);

        FahMulConditionUsageEnum usageEnum = getUsageEnum();
        // The column shows the summary text of the new configuration.
        String fieldDisplay = getFieldDisplayMsg(data, usageEnum);
        // 与上面的 this.getView().getModel().getEntryCurrentRowIndex("entryentity") 保持一致
        this.getModel().setValue(evt.getActionId(), fieldDisplay, rowIndex);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "save":
            case "publish":
                // Save and publish send the configuration along with the operation, in a different
                // way for each usage.
                FahMulConditionUsageEnum usageEnum = getUsageEnum();
                if (FahMulConditionUsageEnum.DISPATCH_SCHEME == usageEnum) {
                    FormOperate currentOperate = (FormOperate) args.getSource();
                    OperateOption option = currentOperate.getOption();
                    // Dispatch schemes pass the cached rule data to the operation as option
                    // variable EVT_RULE_DATA when there is any.
                    String cachedData = getView().getPageCache().get("SCHEME_SET_EVT_RULE_CACHE_KEY");
                    if (StringUtils.isNotEmpty(cachedData)) {
                        option.setVariableValue("EVT_RULE_DATA", cachedData);
                    }
                } else if (FahMulConditionUsageEnum.EVT_LINE_CONDITION == usageEnum) {
                    // Event-line usage ignores the cache and rebuilds every branch from the flags
                    // typed into the columns.
                    Map<String, Map<String, DynamicExtractFieldValueSetData>> allTargetFieldCfgMap = new HashMap<>(8);
                    Map<String, ThreeTuple<String, Long, String>> fieldInfoMap = getFieldInfoMapFromCache();

                    for (final DynamicObject row : getView().getModel().getEntryEntity("entryentity")) {
                        long branchId = row.getLong("valuesetting");
                        // A row without a branch gets a fresh id from the value set table's id
                        // sequence. The id is kept only if the row has at least one flag.
                        if (branchId == 0L) {
                            branchId = DB.genLongId("t_fah_dynextfld_valset");
                        }
                        Map<String, DynamicExtractFieldValueSetData> oneRowFieldCfgMap = new HashMap<>(8);
                        allTargetFieldCfgMap.put(String.valueOf(branchId), oneRowFieldCfgMap);

                        // index is the branch sequence within one row and advances only for
                        // configured columns. Example: flags in evtline_cdt1 and evtline_cdt3 give
                        // two entries with branch sequence 1 and 2.
                        int index = 1;
                        boolean hasCfg = false;
                        for (Map.Entry<String, ThreeTuple<String, Long, String>> fieldInfo : fieldInfoMap.entrySet()) {
                            String columnNum = fieldInfo.getKey();
                            Long evtLineTypeId = fieldInfo.getValue().item2;

                            String genEvtFlag = row.getString(columnNum);
                            // A column counts only if it maps to a non-zero event line type id and
                            // its text is not empty.
                            if (null != evtLineTypeId && evtLineTypeId != 0L && !StringUtils.isEmpty(genEvtFlag)) {
                                DynamicExtractFieldValueSetData valueSetData = new DynamicExtractFieldValueSetData();
                                valueSetData.setBranchId(branchId);

                                List<DynamicExtractFieldValueSet> fieldValueSetList = new LinkedList<>();
                                valueSetData.setFieldValueSetList(fieldValueSetList);

                                // Each flagged column becomes one constant Bool value set on the
                                // event generation rule's entry condition. It is keyed by
                                // concatKey of the event-line field number and the event line type
                                // id, and the flag text serves as both text and constant.
                                DynamicExtractFieldCfg fieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg("fah_evt_gen_rule", "entry_condition");

                                DynamicExtractFieldValueSet fieldValueSet = new DynamicExtractFieldValueSet();
                                fieldValueSetList.add(fieldValueSet);
                                fieldValueSet.setBranchSeq(index++);
                                FahTargetFieldEnum fieldType = FahTargetFieldEnum.EVT_LINE_CONDITION;
                                fieldValueSet.setRuleId(getModelId());
                                fieldValueSet.setGroupSeq(fieldType.getCode());
                                fieldValueSet.setFilterRule(fieldType.getNumber());
                                fieldValueSet.setRefPropValue(evtLineTypeId);
                                fieldValueSet.setDynExtFieldCfg(fieldCfg);
                                fieldValueSet.setOutputDataType(DataValueTypeEnum.Bool);
                                fieldValueSet.setGetValueType(ExtractTypeEnum.CONSTANT_VALUE);
                                fieldValueSet.setTextValue(genEvtFlag);
                                fieldValueSet.setConstantValue(genEvtFlag);
                                oneRowFieldCfgMap.put(FahConditionSettingUtil.concatKey(fieldType.getNumber(), evtLineTypeId), valueSetData);

                                hasCfg = true;
                            }
                        }
                        // Rows with no flags are reset to branch 0. row.set bypasses change
                        // events.
                        if (hasCfg) {
                            row.set("valuesetting", branchId);
                        } else {
                            row.set("valuesetting", 0L);
                        }
                    }

                    // cfgjson carries the rebuilt map into the save operation.
                    this.getView().getModel().setValue("cfgjson", JSON.toJSONString(allTargetFieldCfgMap));
                } else {
                    // Other usages send the cached map. A row whose branch has no cached
                    // configuration, or an empty one, loses its branch id.
                    Map<String, Map<String, DynamicExtractFieldValueSetData>> allTargetFieldCfgMap = getAllTargetFieldCfgFromPageCache();

                    for (DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
                        long branchId = row.getLong("valuesetting");
                        if (branchId == 0L) {
                            continue;
                        }

                        Map<String, DynamicExtractFieldValueSetData> oneRowFieldCfgMap = allTargetFieldCfgMap.get(String.valueOf(branchId));
                        if (oneRowFieldCfgMap == null || oneRowFieldCfgMap.isEmpty()) {
                            row.set("valuesetting", 0L);
                        }
                    }

                    // The full cached map is written, so every branch it holds is sent with the
                    // save.
                    this.getView().getModel().setValue("cfgjson", JSON.toJSONString(allTargetFieldCfgMap));
                }
                break;
            case "deleteentry":
                // 节点下至少保留一条条件分支，并记录删除行的节点与字段
                int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
                // Guards single-row deletion. Else-rows may be deleted, but a node must keep at
                // least one if-row.
                String nodeNum = (String) this.getView().getModel().getValue("node", rowIndex);
                String entryType = (String) this.getView().getModel().getValue("entrytype", rowIndex);
                // 否则行 不做特殊处理
                if ("1".equals(entryType)) {
                    break;
                }
                int nodeIfRowCount = 0;
                for (DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
                    if (nodeNum.equals(row.getString("node"))) {
                        if ("0".equals(row.getString("entrytype"))) {
                            nodeIfRowCount++;
                        }
                    }
                }
                // Example: for node N3 with one if-row and one else-row, deleting the if-row is
                // cancelled.
                if (nodeIfRowCount <= 1) {
                    getView().showErrorNotification(ResManager.loadKDString("不能删除节点下所有条件分支。", "FahConditionSettingPlugin_37", "fi-ai-formplugin"));
                    args.setCancel(true);
                    break;
                }

                // The row's node and field go into the operation's parameter map, because the row
                // is gone after deletion and afterDoOperation needs them to relabel the node.
                String field = (String) this.getView().getModel().getValue("field", rowIndex);
                ((DeleteEntry) args.getSource()).getParameter().put("node", nodeNum);
                ((DeleteEntry) args.getSource()).getParameter().put("field", field);
                break;

            case "donothing_addrow":
            default:
                break;
        }
    }


    private boolean validateCanSave() {
        // 事件调度方案 没有前面的动态字段
        if (!isIsDispatchScheme()) {
            // 只做目标字段校验 不用返回值
            FahConditionSettingUtil.checkAndGetTargetFieldInfo(this.getView().getModel().getDataEntity());
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            Map<String, Set<String>> fieldmap = new HashMap<>(entryEntity.size());
            Map<String, Map<String, Set<Integer>>> oprmap = new HashMap<>(entryEntity.size());
            Map<Long, Integer> valueSettingMap = new HashMap<>(entryEntity.size());
            Set<String> fileds = new HashSet<>(entryEntity.size());
            Set<String> nextNodes = new HashSet<>(entryEntity.size());

            Integer seq = 1;
            for (DynamicObject entry : entryEntity) {
                if ("0".equals(entry.get("entrytype"))) {
                    String field1 = entry.getString("field");
                    String operator = entry.getString("operator");
                    if (StringUtils.isEmpty(field1)) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行未选择字段。", "FahConditionSettingPlugin_18", "fi-ai-formplugin"), seq));
                        break;
                    }
                    if (StringUtils.isEmpty(operator)) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行未选择比较符。", "FahConditionSettingPlugin_17", "fi-ai-formplugin"), seq));
                        break;
                    }

                    fieldmap.computeIfAbsent(entry.getString("node"), o -> new HashSet<>()).add(field1);
                    fileds.add(field1);
                    if (StringUtils.isNotEmpty(operator)) {
                        oprmap.computeIfAbsent(entry.getString("node"), o -> new HashMap<>()).computeIfAbsent(operator.trim(), o -> new HashSet<>()).add(entry.getInt("seq"));
                    }
                    String nextnode = entry.getString("nextnode");
                    if (StringUtils.isNotEmpty(nextnode)) {
                        nextNodes.add(nextnode);
                    }
                }
                long branchId = entry.getLong("valuesetting");
                boolean hasValueSetting = !(branchId == 0);
                boolean hasNextNodel = StringUtils.isNotEmpty(entry.getString("nextnode"));
                if (hasValueSetting && hasNextNodel) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，取值设置与下一节点编码只能设置一个。", "FahConditionSettingPlugin_10", "fi-ai-formplugin"), seq));
                    return false;
                } else if (!hasValueSetting && !hasNextNodel) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，取值设置与下一节点编码都未设置。", "FahConditionSettingPlugin_21", "fi-ai-formplugin"), seq));
                    return false;
                }
                if(hasValueSetting) {
                    valueSettingMap.put(branchId, seq);
                }
                seq++;
            }
            if(valueSettingMap.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("没有可用的条件取值分支。", "FahConditionSettingPlugin_20", "fi-ai-formplugin"));
                return false;
            }
            for (Map.Entry<String, Set<String>> entry : fieldmap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("节点编码“%1$s”不允许选择多个字段。", "FahConditionSettingPlugin_11", "fi-ai-formplugin"), entry.getKey()));
                    return false;
                }
            }

            if (fieldmap.size() > fileds.size()) {
                getView().showErrorNotification(ResManager.loadKDString("不同节点不允许选择同一字段。", "FahConditionSettingPlugin_16", "fi-ai-formplugin"));
                return false;
            }
            for (Map.Entry<String, Map<String, Set<Integer>>> entry : oprmap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("节点编码“%1$s”不允许选择多个比较符。", "FahConditionSettingPlugin_12", "fi-ai-formplugin"), entry.getKey()));
                    return false;
                }
                for (Map.Entry<String, Set<Integer>> stringSetEntry : entry.getValue().entrySet()) {
                    if (!ConditionOperatorCodeEnum.Equal.getKey().equals(stringSetEntry.getKey())) {
                        if (stringSetEntry.getValue().size() > 1) {
                            getView().showErrorNotification(String.format(ResManager.loadKDString("节点编码“%1$s”比较符不为“等于”，不允许配置多行。", "FahConditionSettingPlugin_13", "fi-ai-formplugin"), entry.getKey()));
                            return false;
                        }
                    }
                }
            }
            int targetFieldCount = FahConditionSettingUtil.queryTargetFieldCount(this.getView().getModel().getDataEntity());
            SqlBuilder sb = new SqlBuilder();
            sb.appendIn("select fbranchid, count(fid) as cnt from t_fah_dynextfld_valset where fbranchid ", valueSettingMap.keySet().toArray());
            sb.append(" group by fbranchid");
            StringBuilder builder2 = new StringBuilder();
            try (DataSet dataSet = DB.queryDataSet("validateCanSave", FAHCommonConstant.AI, sb)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Integer cnt = row.getInteger("cnt");
                    if (targetFieldCount != cnt) {
                        builder2.append(valueSettingMap.get(row.getLong("fbranchid"))).append("、");
                    }
                }
            }
            if (builder2.length() > 0) {
                builder2.deleteCharAt(builder2.lastIndexOf("、"));
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行：取值设置未填写完整。", "FahConditionSettingPlugin_14", "fi-ai-formplugin"), builder2));
                return false;
            }

            for (String nextNode : nextNodes) {
                if (!fieldmap.containsKey(nextNode)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("节点编码“%s”不存在，请重新填写下一节点编码。", "FahConditionSettingPlugin_19", "fi-ai-formplugin"), nextNode));
                }
            }

            return true;
        }
        return true;
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        switch (args.getOperateKey()) {
            // A row can be added only under an if-row whose operator is Equal. The copy goes
            // directly below with the same node, field and operator and no value, and without
            // node_show, so the first row keeps the label.
            case "donothing_addrow":
                int selectedRow = getSelectedRow();
                if ("0".equals(this.getModel().getValue("entrytype", selectedRow))) {
                    if (ConditionOperatorCodeEnum.Equal.getKey().equals(this.getModel().getValue("operator", selectedRow))) {
                        int newEntryRow = this.getModel().createNewEntryRow("entryentity", selectedRow + 1, null);
                        this.getView().getModel().setValue("node", this.getModel().getValue("node", selectedRow), newEntryRow);
                        this.getView().getModel().setValue("field", this.getModel().getValue("field", selectedRow), newEntryRow);
                        this.getView().getModel().setValue("operator", this.getModel().getValue("operator", selectedRow), newEntryRow);
                        this.getView().getModel().setValue("entrytype", "0", newEntryRow);
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("仅支持在比较符为“等于”的节点增行。", "FahConditionSettingPlugin_35", "fi-ai-formplugin"));
                    }
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("否则行无法新增行。", "FahConditionSettingPlugin_15", "fi-ai-formplugin"));
                }

                break;
            case "deleteentry":
                String nodeNum = (String) ((DeleteEntry) args.getSource()).getParameter().get("node");
                String field = (String) ((DeleteEntry) args.getSource()).getParameter().get("field");
                // Nothing was recorded when the deleted row was an else-row.
                if (StringUtils.isEmpty(nodeNum)) {
                    return;
                }
                // The first remaining if-row of the node gets the node number and field name
                // again, because the deleted row may have been the labelled one.
                boolean isFirstRow = true;
                for (DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
                    if (nodeNum.equals(row.getString("node"))) {
                        if ("0".equals(row.getString("entrytype"))) {
                            if (isFirstRow) {
                                String sourceBill = getSourceBill();
                                String entryNumber = getEntryNumber();
                                DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam("fah_condition_setting", "fieldname", sourceBill, entryNumber);
                                PairTuple<String, String> transLongName = TreeBuildUtils2.getTransLongName(field, param);
                                row.set("node_show", nodeNum);
                                row.set("fieldname", transLongName.getValue());
                                isFirstRow = false;
                            }
                        }
                    }
                }
                this.getView().updateView("entryentity");
                break;
            case "save":
            case "publish":
                // After a successful save or publish, bill, entry and usage are locked.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().setEnable(false, "srcbill", "srcentry", "usage");
                    this.getView().updateView("targetentity");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 计算返回的行索引
     *
     * @return 行索引
     */
    private int getSelectedRow() {
        EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
        // Index of the first selected row, or -1 when nothing is selected.
        int[] selectRows = entry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return -1;
        }

        return selectRows[0];
    }

    /**
     * 获取模型Id
     *
     * @return 模型Id
     */
    private Long getModelId() {
        // Set in afterCreateNewData or afterCopyData, or loaded with the record.
        return (Long) getModel().getValue("id");
    }

    /**
     * 取来源单据类型id
     *
     * @return 来源单据类型id
     */
    private String getSourceBill() {
        // Id of the chosen source bill base data, or null when none is set.
        DynamicObject srcbill = (DynamicObject) getModel().getValue("srcbill");
        if (srcbill != null) {
            return srcbill.getString("id");
        }
        return null;
    }

    /**
     * 取来源单据类分录标识
     *
     * @return 来源单据类分录标识
     */
    private String getEntryNumber() {
        return (String) getModel().getValue("srcentry");
    }

    /**
     * 是否通过设置来源单据类型和单据分录，判断能否执行之后的操作
     *
     * @return 来源单据类型或单据分录未设置时返回true
     */
    private boolean isSkipNextOp(String sourceBill, String entryNumber) {
        // Shows the matching error and returns true when the bill or the entry is missing, so
        // callers can simply return.
        if (StringUtils.isEmpty(sourceBill)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择来源单据。", "FahConditionSettingPlugin_2", "fi-ai-formplugin"));
            return true;
        }

        if (StringUtils.isEmpty(entryNumber)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择单据分录。", "FahConditionSettingPlugin_3", "fi-ai-formplugin"));
            return true;
        }

        return false;
    }

    private boolean isNew() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        return status == OperationStatus.ADDNEW;
    }

    private void setDisplayByUsage(boolean isDispatchScheme) {
        // Dispatch schemes hide the target field panel and rename the value-setting column to the
        // event-rule caption; other usages show the panel and use the value-setting caption.
        getView().setVisible(!isDispatchScheme, new String[]{TARGETFIELDPANELAP});

        LocaleString caption = isDispatchScheme
                ? new LocaleString(ResManager.loadKDString("事件规则", "FahConditionSettingPlugin_27", "fi-ai-formplugin"))
                : new LocaleString(ResManager.loadKDString("取值设置", "FahConditionSettingPlugin_28", "fi-ai-formplugin"));
        TextEdit valSetEdit = (TextEdit) getControl(KEY_VALUESETTING_SHOW);
        valSetEdit.setCaption(caption);
        getView().updateView("entryentity");
    }

    /**
     * 是否事件调度方案
     * @return true/false
     */
    private boolean isIsDispatchScheme() {
        return FahMulConditionUsageEnum.DISPATCH_SCHEME == getUsageEnum();
    }

    /**
     * 设置取值设置显示 数据（方案 or 旧数据）统一
     * @param isDispatchScheme 是否方案
     * @param valueSettingId 取值设置ID
     * @param index 界面上行位置
     */
    private void setValueSettingShow(boolean isDispatchScheme, Long valueSettingId, int index) {
        // -1 means the dispatch row creates no event. Other ids are looked up among rule groups
        // cached in afterBindData or by the picker callback. Other usages show only the set text.
        if (isDispatchScheme) {
            if (valueSettingId == -1L) {
                getModel().setValue(KEY_VALUESETTING_SHOW, ResManager.loadKDString("不生成事件", "FahConditionSettingPlugin_29", "fi-ai-formplugin"), index);
            } else {
                EventGenRuleGrp schemeEntryData = EventDispatchSchemeUtils.getSchemeEntryData(getPageCache(), ObjectConverterFactory.getLong(valueSettingId));
                getModel().setValue(KEY_VALUESETTING_SHOW, EventDispatchSchemeUtils.getFullName(schemeEntryData), index);
            }
        } else {
            getModel().setValue(KEY_VALUESETTING_SHOW, ResManager.loadKDString("已设置", "FahConditionSettingPlugin_1", "fi-ai-formplugin"), index);
        }
    }

    /**
     * 获取用途枚举对象
     * @return FahMulConditionUsageEnum
     */
    protected FahMulConditionUsageEnum getUsageEnum() {
        String usageCode = (String) this.getView().getModel().getValue("usage");
        // Null when usage is empty or unknown; click treats null as a missing usage.
        return FahMulConditionUsageEnum.parseByCode(usageCode);
    }

    /**
     * 显示方案选择表单 <br/>
     * 先根据已选方案、来源单据分录 构建事件规则方案数据
     * @param entryNumber entryNumber
     * @param sourceBill sourceBill
     */
    protected void showEvtRuleSelectForm(String entryNumber, String sourceBill) {
        // 已选中ID
        Long eventSchemeId = ObjectConverterFactory.getLong(getModel().getValue("valuesetting"));
        // 显示事件规则界面
        FormShowParameter parameter2 = new BillShowParameter();
        // Sends the current selection to the picker. An id of -1 opens it in not-create mode,
        // another id uses the cached group, and no id starts an empty group. The id, entry and
        // this record's id are always set before the group is sent as JSON, and the result returns
        // under dispatch_scheme_select.
        parameter2.setFormId("fah_evt_disp_en");
        EventGenRuleGrp schemeEntryData = null;
        if (eventSchemeId != null && eventSchemeId != 0) {
            if (eventSchemeId == -1L) {
                parameter2.setCustomParam("not_create_evt", true);
                schemeEntryData = new EventGenRuleGrp();
                schemeEntryData.setNotCreateEvt(true);
            } else {
                schemeEntryData = EventDispatchSchemeUtils.getSchemeEntryData(getPageCache(), ObjectConverterFactory.getLong(eventSchemeId));
            }
        }
        // 没有方案数据时新建
        if (null == schemeEntryData) {
            schemeEntryData = new EventGenRuleGrp();
        }
        // 不论方案是否存在
        schemeEntryData.setId(eventSchemeId);
        schemeEntryData.setValueZone(entryNumber);
        schemeEntryData.setDispatchId(getModelId());
        parameter2.setCustomParam("PARAM_DISP_EN_DATA", FahSerializeHelper.toJsonString(schemeEntryData));
        // 显示 不生成事件
        parameter2.setCustomParam("show_not_create_evt", true);
        parameter2.setCustomParam("sourceBill", sourceBill);
        parameter2.setCloseCallBack(new CloseCallBack(this, "dispatch_scheme_select"));
        parameter2.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter2);
    }

    /**
     * 校验所有目标字段配置数量
     *
     * @param e 参数
     */
    protected void checkTotalTargetFieldCount(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        // Event line types are limited to the 20 event-line columns; the exception stops the
        // change.
        if ("evtlinetype".equals(key)) {
            int newValueSize = FahConditionSettingUtil.getValueItemCount(newValue);
            if (newValueSize > preset_evt_line_target_field_count) {
                throw new KDBizException(ResManager.loadKDString("最多选择20个事件行类型。", "FahConditionSettingPlugin_33", "fi-ai-formplugin"));
            }
        } else if ("billfieldoptions".equals(key)) {
            // More than 35 bill fields are reverted to the old value with an error instead of an
            // exception.
            int newValueSize = FahConditionSettingUtil.getOptionsItemCount((String) newValue);
            if (newValueSize > preset_target_field_count) {
                getView().getModel().setValue("billfieldoptions", oldValue);
                this.getView().showErrorNotification(ResManager.loadKDString("最多选择35个目标字段。", "FahConditionSettingPlugin_34", "fi-ai-formplugin"));
            }
        } else if ("targetfieldoptions".equals(key)) {
            // For account-style usages, plain fields, asst types and cash-flow asst types share
            // the 35 columns. Example: 30 fields with 3 asst types and 3 cash-flow types make 36,
            // so the new options are reverted.
            if (StringUtils.isNotEmpty((String) newValue)) {
                DynamicObjectCollection asstActTypes = (DynamicObjectCollection) getView().getModel().getValue("asstacttype");
                DynamicObjectCollection cashFlowAsstActTypes = (DynamicObjectCollection) getView().getModel().getValue("cashflowasstacttype");
                int newValueSize = asstActTypes.size() + cashFlowAsstActTypes.size();
                newValueSize += FahConditionSettingUtil.getOptionsItemCount((String) newValue);

                if (newValueSize > preset_target_field_count) {
                    getView().getModel().setValue("targetfieldoptions", oldValue);
                    this.getView().showErrorNotification(ResManager.loadKDString("最多选择35个目标字段。", "FahConditionSettingPlugin_34", "fi-ai-formplugin"));
                }
            }
        } else if ("asstacttype".equals(key)) {
            // Applies the same shared limit when asst types change, adding the new asst type count
            // to the stored options and cash-flow types; exceeding it throws.
            String targetFieldOptionStr = (String) getView().getModel().getValue("targetfieldoptions");
            int newValueSize = FahConditionSettingUtil.getOptionsItemCount(targetFieldOptionStr);

            DynamicObjectCollection cashFlowAsstActTypes = (DynamicObjectCollection) getView().getModel().getValue("cashflowasstacttype");
            newValueSize += cashFlowAsstActTypes.size();

            newValueSize += FahConditionSettingUtil.getValueItemCount(newValue);
            if (newValueSize > preset_target_field_count) {
                throw new KDBizException(ResManager.loadKDString("最多选择35个目标字段。", "FahConditionSettingPlugin_34", "fi-ai-formplugin"));
            }
        } else if ("cashflowasstacttype".equals(key)) {
            // Same check as for asst types, applied to cash-flow asst types.
            String targetFieldOptionStr = (String) getView().getModel().getValue("targetfieldoptions");
            int newValueSize = FahConditionSettingUtil.getOptionsItemCount(targetFieldOptionStr);

            DynamicObjectCollection asstActTypes = (DynamicObjectCollection) getView().getModel().getValue("asstacttype");
            newValueSize += asstActTypes.size();

            newValueSize += FahConditionSettingUtil.getValueItemCount(newValue);
            if (newValueSize > preset_target_field_count) {
                throw new KDBizException(ResManager.loadKDString("最多选择35个目标字段。", "FahConditionSettingPlugin_34", "fi-ai-formplugin"));
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // The show parameter's pk id is the record being copied, and its configurations are loaded
        // before the new id replaces it.
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Long copyFromPkId = ObjectConverterFactory.getLong(showParameter.getPkId());

        // Rebuilds the selections from the copied target rows, adds any target field from the
        // caller's params, and recomputes the columns before loading, since loading needs the
        // column map.
        initTargetFieldDisplay();
        this.addTargetFieldFromRule();

        initEntryTargetFieldColumnDisplay();

        loadAllTargetFieldCfgToPageCache(copyFromPkId);
        Map<String, Map<String, DynamicExtractFieldValueSetData>> allTargetFieldCfgMap = getAllTargetFieldCfgFromPageCache();

        // The copy gets its own id and a blank number and name; usage, bill and entry stay locked
        // to the source's values.
        long newConditionId = DB.genLongId("fah_condition_setting");
        getView().getModel().setValue("id", newConditionId);
        getView().getModel().setValue("number", "");
        getView().getModel().setValue("name", null);
        getView().setEnable(Boolean.FALSE, "usage", "srcbill", "srcentry");

        // copyTargetFieldCfg returns the configurations under the new id and fills this map from
        // old to new branch ids.
        Map<Long, Long> oldAndNewBranchIdMap = new HashMap<>(8);
        // 重置设置缓存中的ID 缓存的条件配置复制到新的ID上面
        Map<String, Map<String, DynamicExtractFieldValueSetData>> copyAllTargetFieldCfgMap = FahConditionSettingUtil.copyTargetFieldCfg(newConditionId, allTargetFieldCfgMap, oldAndNewBranchIdMap);

        // 把新的数据给缓存起来
        cacheAllFieldCfgMap(copyAllTargetFieldCfgMap);

        // 重置界面上的 取值设置ID
        for (final DynamicObject row : this.getView().getModel().getEntryEntity("entryentity")) {
            // Rows are pointed at their new branch ids; a row whose old branch was not copied
            // falls back to 0.
            long oldBranchId = row.getLong("valuesetting");
            Long newBranchId = oldAndNewBranchIdMap.getOrDefault(oldBranchId, 0L);
            row.set("valuesetting", newBranchId);
        }
    }

    /**
     * 单据取值规则 过来的
     */
    protected void addTargetFieldFromRule() {
        // The calling rule passes a target field code and, for event line or asst types, the type
        // id. A missing or unknown code adds nothing.
        Object tfCodeObj = this.getView().getFormShowParameter().getCustomParam("dyn_param_target_field");
        Integer tfCode = ObjectConverterFactory.getInteger(tfCodeObj);

        // 科目、维度 的asstId
        Object asstIdObj = this.getView().getFormShowParameter().getCustomParam("dyn_param_target_field_asst_id");
        Long finalAsstId = ObjectConverterFactory.getLong(asstIdObj, 0L);

        Optional.ofNullable(tfCode)
                .map(FahTargetFieldEnum::findByCode)
                .ifPresent(fahTargetFieldEnum -> {
                    // Event-line, asst and cash-flow asst fields are added by type id to their
                    // multi-selects; every other kind is added by field number to the options.
                    switch (fahTargetFieldEnum) {
                        case EVT_LINE_CONDITION:
                            addTypeIdFromRule(finalAsstId, "evtlinetype");
                            break;
                        case ASSTACCTTYPE:
                            addTypeIdFromRule(finalAsstId, "asstacttype");
                            break;
                        case CASHITEM_ASSTACCTTYPE:
                            addTypeIdFromRule(finalAsstId, "cashflowasstacttype");
                            break;
                        default:
                            addTargetFieldNumFromRule(fahTargetFieldEnum);
                            break;
                    }
                });
    }

    protected void addTargetFieldNumFromRule(final FahTargetFieldEnum fahTargetFieldEnum) {
        // Options are parsed into a HashSet, so their order is not kept when they are joined
        // again; empty pieces are dropped.
        Set<String> targetFieldSet = new HashSet<>(8);
        String targetFieldOptionStr = (String) this.getView().getModel().getValue("targetfieldoptions");
        if (StringUtils.isNotEmpty(targetFieldOptionStr)) {
            String[] options = targetFieldOptionStr.split(",");
            for (String option : options) {
                if (StringUtils.isNotEmpty(option)) {
                    targetFieldSet.add(option);
                }
            }
        }

        if (targetFieldSet.contains(fahTargetFieldEnum.getNumber())) {
            return;
        }
        int targetFieldCount = FahConditionSettingUtil.queryTargetFieldCount(this.getView().getModel().getDataEntity());
        // An absent number is added only when fewer than 35 target fields exist; otherwise the
        // limit error is shown.
        if (!targetFieldSet.contains(fahTargetFieldEnum.getNumber()) && targetFieldCount < preset_target_field_count) {
            targetFieldSet.add(fahTargetFieldEnum.getNumber());

            this.getView().getModel().setValue("targetfieldoptions", String.join(",", targetFieldSet));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("最多选择35个目标字段。", "FahConditionSettingPlugin_34", "fi-ai-formplugin"));
        }
    }

    protected void addTypeIdFromRule(final Long typeIdFromRule, String typeField) {
        // A missing or zero id means no type was passed.
        if (typeIdFromRule == null || typeIdFromRule == 0L) {
            return;
        }
        DynamicObjectCollection types = (DynamicObjectCollection) this.getView().getModel().getValue(typeField);
        Set<Long> typeIds = new HashSet<>(4);
        if (CollectionUtils.isNotEmpty(types)) {
            for (DynamicObject type : types) {
                // Selected ids are read from each multi base data row's fbasedataid_id.
                typeIds.add(type.getLong("fbasedataid_id"));
            }
        }

        if (typeIds.contains(typeIdFromRule)) {
            return;
        }
        boolean needAddTypeId = false;
        if ("evtlinetype".equals(typeField)) {
            // Event line types count against 20 by the number of selected ids; other types count
            // against 35 by the total of all target fields.
            if (!typeIds.contains(typeIdFromRule) && typeIds.size() < preset_evt_line_target_field_count) {
                needAddTypeId = true;
            } else {
                getView().showErrorNotification(ResManager.loadKDString("最多选择20个事件行类型。", "FahConditionSettingPlugin_33", "fi-ai-formplugin"));
            }
        } else {
            int targetFieldCount = FahConditionSettingUtil.queryTargetFieldCount(this.getView().getModel().getDataEntity());
            if (!typeIds.contains(typeIdFromRule) && targetFieldCount < preset_target_field_count) {
                needAddTypeId = true;
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("最多选择35个目标字段。", "FahConditionSettingPlugin_34", "fi-ai-formplugin"));
            }
        }

        if (needAddTypeId) {
            typeIds.add(typeIdFromRule);
            // The whole id array is written back, so the field then holds the earlier selection
            // plus the new id.
            this.getView().getModel().setValue(typeField, typeIds.toArray());
        }
    }
}
