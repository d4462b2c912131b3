/*
 * Maintains an entry grid with one row per target field of a condition, each row carrying a
 * value-extraction setting, and writes the rows back as one saved branch. The caller supplies
 * custom parameters: usage, source bill, entry number, branch id, rule id and a JSON target-field
 * list. afterCreateNewData turns these into rows, with different columns shown for bill-field,
 * event-line and other usages. Each row's setting data is kept in the page cache as a
 * Base64-serialized map keyed by row index; it is filled on load and replaced when the extraction
 * popup returns. On save, checkValueConfig runs first; only a successful save then reaches
 * saveData, which replaces the stored branch and returns its id to the parent.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 条件设置-条件表配置页面
 * 已停用
 *
 */
@Deprecated
public class FahConditionExtractSettingPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Page-cache key for the serialized map of row index to setting data; cacheFieldSettingValue
     * and getFieldSettingValueCache both depend on it.
     */
    private static final String FIELD_SETTING_CACHE_KEY = "FIELD_SETTING_CACHE_KEY_1";
    public static final String KEY_TARGETFIELD = "targetfield";
    /**
     * For bill-field usage, targetfield1 holds the property's display name and targetfieldval1
     * holds the property key used for lookups.
     */
    private static final String KEY_TARGETFIELD1 = "targetfield1";
    private static final String KEY_TARGETFIELDVAL1 = "targetfieldval1";
    public static final String KEY_ASSTACTTYPE = "asstacttype";
    public static final String KEY_EVT_LINE_TYPE = "evtlinetype";
    private static final String KEY_GEN_EVT_LINE = "genevtline";
    public static final String KEY_VALUEEXTRACT = "valueextract";
    /**
     * Custom parameter keys read from the form show parameter passed in by the caller.
     */
    public static final String PARAM_SOURCEBILL = "sourcebill";
    public static final String PARAM_ENTRYNUMBER = "entrynumber";
    public static final String PARAM_BRANCHID = "branchid";
    public static final String PARAM_RULEID = "ruleid";
    public static final String PARAM_TARGETFIELDINFO = "targetfieldinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the valueextract_show control gets a click listener; its click opens the extraction
        // popup for the selected row.
        this.addClickListeners("valueextract_show");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化目标字段列表
        this.initTargetFieldComboList();

        // Runs after the combo list is filled, so the target field numbers it writes into new rows
        // have matching combo items.
        this.initTargetField();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag lets the form close without an unsaved-changes prompt; the
        // real result is handed back through saveData.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Only save_donothing is checked here; all other operations pass through unchanged.
        if ("save_donothing".equalsIgnoreCase(key)) {
            // 预置数据不能改
            boolean isSystem = ObjectConverterFactory.getBoolean(this.getView().getFormShowParameter()
                .getCustomParam("issystem"));
            if (isSystem) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("预置数据不能修改。", "FahConditionExtractSettingPlugin_3", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验输出条件配置
            String checkValueConfigMsg = this.checkValueConfig();
            // A non-empty message means some row failed validation; cancelling here means
            // afterDoOperation never reaches saveData.
            if (StringUtils.isNotEmpty(checkValueConfigMsg)) {
                this.getView().showTipNotification(checkValueConfigMsg);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        if ("save_donothing".equalsIgnoreCase(arg.getOperateKey())) {
            // 保存取值设置
            if (arg.getOperationResult().isSuccess()) {
                this.saveData();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] change = e.getChangeSet();
        switch (key) {
            case KEY_VALUEEXTRACT + "_show":
                // Clearing the display text also clears the row's hidden branch id, so the row no
                // longer counts as configured.
                if (StringUtils.isEmpty(change[0].getNewValue())) {
                    this.getModel().setValue("valueextract", null, change[0].getRowIndex());
                }
                break;
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ((KEY_VALUEEXTRACT + "_show").equals(key)) {
            // Usage decides which popup variant showDynFldForm opens and which action id comes
            // back.
            boolean billField = this.isBillField();
            this.showDynFldForm(billField);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        switch (evt.getActionId()) {
            // Both action ids come from showDynFldForm: _wb_show for bill-field usage and _show
            // otherwise. They are handled the same way.
            case KEY_VALUEEXTRACT + "_show":
            case KEY_VALUEEXTRACT + "_wb_show":
                if (returnData == null) {
                    return;
                }
                Map<String, String> returnDataMap;
                // A non-map return gives an empty map, so both lookups below yield null; the row
                // then gets a null setting and branch id 0.
                if (returnData instanceof Map) {
                    returnDataMap = ((Map)returnData);
                } else {
                    returnDataMap = Collections.emptyMap();
                }

                boolean billField = this.isBillField();
                DynamicExtractFieldValueSetData data =
                    this.getReturnData(returnDataMap.get("dynFldVal"));
                int row = this.getSelectedRow();
                Long branchId;
                // No setting data resets the row to branch id 0, which checkValueConfig rejects on
                // save for non-event-line usages.
                if (data == null) {
                    branchId = 0L;
                } else {
                    //单据字段的目标字段为该枚举值
                    String targetFieldNum = (String)this.getModel().getValue(KEY_TARGETFIELD, row);
                    FahTargetFieldEnum type = FahTargetFieldEnum.findByNumber(targetFieldNum);
                    if (billField) {
                        // For bill fields the filter rule becomes the property key from
                        // targetfieldval1, while the config lookup still uses the type read from
                        // targetfield.
                        targetFieldNum = (String)this.getModel().getValue(KEY_TARGETFIELDVAL1, row);
                    }
                    DynamicExtractFieldCfg extractFieldCfg =
                        FahConditionSettingUtil.queryDynExtFld(billField, type);
                    // Every returned value set gets this row's config and filter rule before
                    // caching, so saveData can store the cached objects as they are.
                    for (DynamicExtractFieldValueSet valueSet : data.getFieldValueSetList()) {
                        valueSet.setDynExtFieldCfg(extractFieldCfg);
                        valueSet.setFilterRule(targetFieldNum);
                    }
                    branchId = data.getBranchId();
                }
                // The cache is written even when data is null, which overwrites any earlier
                // setting for the row.
                this.cacheFieldSettingValue(row, data);
                this.getModel().setValue(KEY_VALUEEXTRACT + "_show", returnDataMap.get("dynFldDesc"),
                    row);
                this.getModel().setValue(KEY_VALUEEXTRACT, branchId, row);
                break;
        }
    }

    private boolean isBillField() {
        String billFld = ObjectConverterFactory.getString(this.getView().getFormShowParameter()
            .getCustomParam("condition_usage"));
        // True only when condition_usage equals the bill-field code; a missing parameter gives
        // false here instead of the exception thrown by getUsageEnum.
        return FahMulConditionUsageEnum.BILL_FIELD.getCode().equals(billFld);
    }

    private void initTargetFieldComboList() {
        // Builds one item per enum constant in declaration order, using the enum name as caption
        // and its number as value. Rows store that number in targetfield.
        List<ComboItem> items = new ArrayList<>(FahTargetFieldEnum.values().length);
        for (final FahTargetFieldEnum value : FahTargetFieldEnum.values()) {
            final ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(value.getName()));
            comboItem.setValue(value.getNumber());
            items.add(comboItem);
        }
        final ComboEdit comboEdit = (ComboEdit)this.getView().getControl(KEY_TARGETFIELD);
        comboEdit.setComboItems(items);
    }

    /**
     * 目标字段初始化
     */
    private void initTargetField() {
        // 用途区分UI
        FahMulConditionUsageEnum usage = this.getUsageEnum();
        // getUsageEnum throws on a missing or unknown usage, so the form cannot be initialised
        // without a valid condition_usage.
        switch (usage) {
            case BILL_FIELD:
                // Bill-field rows show the property name in targetfield1 in place of the combo.
                // Assist type and event-line columns are not used.
                this.getView().setVisible(
                    false,
                    new String[] {KEY_TARGETFIELD, KEY_ASSTACTTYPE, KEY_EVT_LINE_TYPE, KEY_GEN_EVT_LINE});
                this.getView().setVisible(true, KEY_TARGETFIELD1);
                break;
            // Event-line rows only edit the line type and the generate flag. The extraction column
            // is hidden because these rows are saved as constant values.
            case EVT_LINE_CONDITION:
                this.getView().setVisible(false,
                    new String[] {KEY_TARGETFIELD, KEY_ASSTACTTYPE, KEY_TARGETFIELD1, KEY_VALUEEXTRACT + "_show"});
                this.getView().setVisible(true, KEY_EVT_LINE_TYPE, KEY_GEN_EVT_LINE);
                break;
            default:
                // All other usages pick a target field from the combo, plus an assist accounting
                // type where it applies.
                this.getView()
                    .setVisible(false, new String[] {KEY_TARGETFIELD1, KEY_EVT_LINE_TYPE, KEY_GEN_EVT_LINE});
                this.getView().setVisible(true, KEY_TARGETFIELD, KEY_ASSTACTTYPE);
                break;
        }
        // 目标字段初始化赋值
        final BasedataEdit asstacttypeEdit = (BasedataEdit)this.getView().getControl(KEY_ASSTACTTYPE);
        final ComboEdit targetfieldEdit = (ComboEdit)this.getView().getControl(KEY_TARGETFIELD);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The parameter is a JSON list of triples. item1 is a property key (bill field) or a
        // target field number. item2 is an assist type id or an event line type id. item3 is not
        // read here.
        String targetFieldInfoStr = (String)parameter.getCustomParam(PARAM_TARGETFIELDINFO);
        List<ThreeTuple<String, Long, String>> targetFieldInfoList;
        if (targetFieldInfoStr == null) {
            // A missing parameter produces no rows, so saving later returns branch id 0.
            targetFieldInfoList = Collections.emptyList();
        } else {
            targetFieldInfoList =
                JSON.parseObject(targetFieldInfoStr, new TypeReference<List<ThreeTuple<String, Long, String>>>() {
                }.getType());
        }
        // branchid is the previously saved branch. Every row loads its setting from it, and
        // valueextract is set to it so checkValueConfig accepts the row.
        Long branchId = ObjectConverterFactory.getLong(parameter.getCustomParam(PARAM_BRANCHID));
        String sourceBill = (String)parameter.getCustomParam(PARAM_SOURCEBILL);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(sourceBill); // 来源单据类型
        for (final ThreeTuple<String, Long, String> targetFieldInfo : targetFieldInfoList) {
            final String outputTargetField = targetFieldInfo.item1;
            final Long asstActTypeId = targetFieldInfo.item2;
            // The returned index is used for every write and as the cache key, so cache keys line
            // up with grid row positions.
            int index = this.getModel().createNewEntryRow(ENTRYENTITY);
            if (usage == FahMulConditionUsageEnum.BILL_FIELD) {// 单据字段
                // Resolved against the source bill's metadata so the grid can show the localized
                // field name instead of the key.
                IDataEntityProperty property = entityType.findProperty(outputTargetField);
                String displayName = MultiLangUtil.getStringFromLocaleString(property.getDisplayName());

                this.getModel().setValue(KEY_TARGETFIELD1, displayName, index);// 目标字段(中文)
                this.getModel().setValue(KEY_TARGETFIELDVAL1, outputTargetField, index);// 目标字段(id)
                DynamicExtractFieldValueSetData setData =
                    ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId, outputTargetField);

                // Cached on load so saveData can store the setting even if the user never opens
                // the popup for this row.
                this.cacheFieldSettingValue(index, setData);

                this.getModel().setValue(KEY_VALUEEXTRACT, branchId, index);

                this.getModel().setValue(KEY_VALUEEXTRACT + "_show",
                    FahConditionSettingUtil.queryExtFieldName(sourceBill, setData), index);
                // Bill-field rows skip the type checks and the field locking below.
                continue;
            }
            // 目标字段
            FahTargetFieldEnum fieldType = FahTargetFieldEnum.findByNumber(outputTargetField);
            if (null == fieldType) {
                // A number not in FahTargetFieldEnum aborts form initialisation with a business
                // exception.
                throw new KDBizException("not found target field:" + outputTargetField);
            }
            this.getModel().setValue(KEY_TARGETFIELD, fieldType.getNumber(), index);
            // 会计科目辅助核算、现金流量项目会计科目辅助核算特殊处理
            if (fieldType == FahTargetFieldEnum.ASSTACCTTYPE
                || fieldType == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE) {
                this.getModel().setValue(KEY_ASSTACTTYPE, asstActTypeId, index);
                // 显示取值设置名称
                this.showValueExtractName(sourceBill, fieldType, branchId, asstActTypeId, index);
            } else if (fieldType == FahTargetFieldEnum.EVT_LINE_CONDITION) {
                // For event lines, item2 is the line type. The generate flag is the constant value
                // of the first value set whose reference property equals that id; if none matches,
                // the flag stays empty.
                this.getModel().setValue(KEY_EVT_LINE_TYPE, asstActTypeId, index);
                DynamicExtractFieldValueSetData valueSetData =
                    ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId);
                if (null != valueSetData) {
                    for (DynamicExtractFieldValueSet fieldValueSet : valueSetData.getFieldValueSetList()) {
                        if (!asstActTypeId.equals(fieldValueSet.getRefPropValue())) {
                            continue;
                        }
                        String isGenEvtLine = fieldValueSet.getConstantValue();
                        this.getModel().setValue(KEY_GEN_EVT_LINE, isGenEvtLine, index);
                        break;
                    }
                }
            } else {
                this.showValueExtractName(sourceBill, fieldType, branchId, asstActTypeId, index);
            }
            // 锁字段
            asstacttypeEdit.setEnable(null, false, index);
            targetfieldEdit.setEnable(null, false, index);
        }
    }

    /**
     * 显示取值名称
     */
    private void showValueExtractName(String sourceBill, FahTargetFieldEnum fieldType, Long branchId,
        Long asstActTypeId, int index) {
        DynamicExtractFieldCfg dynamicExtractFieldCfg =
            FahConditionSettingUtil.queryDynExtFld(false, fieldType);
        // Without a config for this type, the row gets no cache entry and no branch id, and
        // checkValueConfig will ask for a setting.
        if (dynamicExtractFieldCfg == null) {
            return;
        }
        DynamicExtractFieldValueSetData setData = ExtractFieldUtils
            .loadDynamicExtractFieldValueSetData(branchId, (Long)dynamicExtractFieldCfg.getId(),
                asstActTypeId, fieldType);

        this.cacheFieldSettingValue(index, setData);

        // Writing the saved branch id marks the row as configured for checkValueConfig.
        this.getModel().setValue(KEY_VALUEEXTRACT, branchId, index);

        String fldName = FahConditionSettingUtil.queryExtFieldName(sourceBill, setData);
        this.getModel().setValue(KEY_VALUEEXTRACT + "_show", fldName, index);
    }

    /**
     * 显示动态字段设置
     */
    private void showDynFldForm(boolean isBillField) {
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_SOURCEBILL);
        String entryNumber = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_ENTRYNUMBER);

        // 引用字段插件参数
        String refParam =
            SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber));
        this.getView().getFormShowParameter().setCustomParam("dyn_param", refParam);

        int row = this.getSelectedRow();
        Long branchId = (Long)this.getModel().getValue(KEY_VALUEEXTRACT);
        Long ruleId = ObjectConverterFactory.getLong(this.getView().getFormShowParameter()
            .getCustomParam(PARAM_RULEID));
        if (isBillField) { // 单据字段
            String targetFld = (String)this.getModel().getValue(KEY_TARGETFIELDVAL1, row);
            DynamicExtractFieldValueSetData setData = ExtractFieldUtils
                .loadDynamicExtractFieldValueSetData(branchId, targetFld);
            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(sourceBill).findProperty(targetFld);
            // dataType and baseDataType tell the popup what the target property expects: assistant
            // data with its type id, or base data with its entity id. Other property kinds set
            // neither.
            if (property instanceof AssistantProp) {
                this.getView().getFormShowParameter().setCustomParam("dataType",
                    String.valueOf(DataValueTypeEnum.AssistProp.getCode()));
                this.getView().getFormShowParameter().setCustomParam("baseDataType",
                    ((AssistantProp)property).getAsstTypeId());
            } else if (property instanceof BasedataProp) {
                this.getView().getFormShowParameter().setCustomParam("dataType",
                    String.valueOf(DataValueTypeEnum.BaseProp.getCode()));
                this.getView().getFormShowParameter().setCustomParam("baseDataType",
                    ((BasedataProp)property).getBaseEntityId());
            }
            String dynParamStr = (String)this.getView().getFormShowParameter().getCustomParam("dyn_param");
            Map<String, String> dynParam;
            if (null == dynParamStr) {
                dynParam = new HashMap<>(2);
            } else {
                dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
            }
            // The target property's localized display name is added to the reference parameter so
            // the popup can show it as a caption.
            dynParam.put("dyn_param_caption", property.getDisplayName().getLocaleValue());
            this.getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(dynParam));
            // 设置取值弹出窗口携带的参数（自定义返回数据相关入参）
            EventRuleUtils.showDynamicExtractFieldForm(this.getView(), ruleId, this,
                "fah_condition_extract", KEY_VALUEEXTRACT + "_wb_show", sourceBill, entryNumber, setData);
        } else {
            FahTargetFieldEnum type =
                FahTargetFieldEnum.findByNumber((String)this.getModel().getValue(KEY_TARGETFIELD, row));
            DynamicExtractFieldCfg cfg = FahConditionSettingUtil.queryDynExtFld(false, type);
            // Without a config for the row's target type, no popup is opened.
            if (cfg == null) {
                return;
            }
            DynamicObject asstActType = (DynamicObject)this.getModel().getValue(KEY_ASSTACTTYPE);
            // An empty assist type column passes a null id to the loader.
            Long asstId = asstActType == null ? null : asstActType.getLong("id");
            DynamicExtractFieldValueSetData setData =
                ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId, (Long)cfg.getId(), asstId, type);
            // 会计科目或会计科目辅助核算等参数
            this.setParam(sourceBill, entryNumber, type, asstActType);
            // 设置取值弹出窗口携带的参数（自定义返回数据相关入参）
            EventRuleUtils.showDynamicExtractFieldForm(this.getView(), ruleId, this,
                "fah_condition_extract", KEY_VALUEEXTRACT + "_show", sourceBill, entryNumber, setData);
        }
    }

    /**
     * Builds the popup's input parameter from the target type. ACCOUNT picks from bd_accountview
     * base data. The assist and cash item types build a tree parameter, but only when an assist
     * type is selected. For other types, or a null type, no param is written.
     */
    private void setParam(String sourceBill, String entryNumber, FahTargetFieldEnum type, DynamicObject asstActType) {
        DVFPropWinInputParam param = null;
        if (null != type) {
            switch (type) {
                case ACCOUNT:
                    param = ExtractFieldUtils.buildDVFPropWinInputParam("bd_accountview",
                        BasedataProp.class, "fah_condition_extract",
                        KEY_VALUEEXTRACT + "_show", sourceBill, entryNumber);
                    break;
                case ASSTACCTTYPE:
                case CASHITEM_MAIN:
                case CASHITEM_SUP:
                case CASHITEM_ASSTACCTTYPE:
                    if (null != asstActType) {
                        param = ExtractFieldUtils.buildTreeParamOfAsst("fah_condition_extract",
                            KEY_VALUEEXTRACT + "_show", asstActType, sourceBill, entryNumber);
                    }
                    break;
                default:
                    break;
            }
            if (null != param) {
                this.getView().getFormShowParameter().setCustomParam("param", JSON.toJSONString(param));
            }
        }
    }

    private DynamicExtractFieldValueSetData getReturnData(String returnData) {
        // Empty or null text yields null, which closedCallBack treats as a cleared setting.
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        return (DynamicExtractFieldValueSetData)SerializationUtils.deSerializeFromBase64(returnData);
    }

    /**
     * Read-modify-write of the whole map: the page cache holds strings, so the map is
     * deserialized, updated and serialized again on every call.
     */
    private void cacheFieldSettingValue(int selectedRow, DynamicExtractFieldValueSetData data) {
        Map<Integer, DynamicExtractFieldValueSetData> cache = this.getFieldSettingValueCache();
        cache.put(selectedRow, data);
        this.getPageCache().put(FIELD_SETTING_CACHE_KEY, SerializationUtils.serializeToBase64(cache));
    }

    private Map<Integer, DynamicExtractFieldValueSetData> getFieldSettingValueCache() {
        String cache = this.getPageCache().get(FIELD_SETTING_CACHE_KEY);
        // No cached entry yet yields a new empty map, so the first cacheFieldSettingValue call
        // creates the cache.
        if (StringUtils.isNotEmpty(cache)) {
            return (Map<Integer, DynamicExtractFieldValueSetData>)SerializationUtils.deSerializeFromBase64(cache);
        } else {
            return new HashMap<>(8);
        }
    }

    /**
     * 校验输出条件配置
     */
    private String checkValueConfig() {
        // 获取页面entryentity的所有行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        FahMulConditionUsageEnum usageEnum = this.getUsageEnum();
        // Returns the message for the first failing row. An empty grid passes with null.
        for (DynamicObject obj : entryEntity) {
            if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
                String genEvtLine = obj.getString(KEY_GEN_EVT_LINE);
                if (StringUtils.isEmpty(genEvtLine)){
                    return ResManager.loadKDString("请填写是否生成事件行。",
                            "FahConditionExtractSettingPlugin_2", "fi-ai-formplugin");
                }
            }else {
                // Rows whose branch id was never set, or was reset to 0 in closedCallBack, fail
                // here.
                long valueExtract = obj.getLong(KEY_VALUEEXTRACT);
                // 若为0，则提示输出条件未设置
                if (valueExtract == 0) {
                    return ResManager.loadKDString("请填写取值设置。",
                            "FahConditionExtractSettingPlugin_1", "fi-ai-formplugin");
                }
            }
        }
        return null;
    }

    /**
     * 获取选择行
     */
    private int getSelectedRow() {
        final EntryGrid entry = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        // Without a grid or a selection, row 0 is used, so popup actions then apply to the first
        // row.
        if (entry == null || entry.getSelectRows() == null || entry.getSelectRows().length == 0) {
            return 0;
        }
        return entry.getSelectRows()[0];
    }

    /**
     * 保存数据到上一层
     */
    public void saveData() {
        // 1.如果条件取值设置分支ID存在，先删除条件取值设置分支和条件取值设置值集合
        // 2.保存条件取值设置分支、条件取值设置值集合数据
        // 3.return valueExtractId

        try (TXHandle txHandle = TX.requiresNew()) {
            // TX.requiresNew runs deletes and inserts in their own transaction. They take effect
            // together when the handle closes, unless markRollback was called.
            try {
                // 删除当前branchid条件取值设置
                Long branchIdOri = ObjectConverterFactory.getLong(this.getView().getFormShowParameter()
                    .getCustomParam(PARAM_BRANCHID));
                // Mapping rows are deleted first, found through the value sets of the old branch.
                // Reversing the order would leave the subquery nothing to match.
                if (branchIdOri != null && !branchIdOri.equals(0L)) {
                    // 删除条件取值设置分支
                    String sql =
                        "delete from t_fah_dynextfld_mapen where fid in (select fid from t_fah_dynextfld_valset where fbranchid = ?)";
                    Object[] param = new Object[] {branchIdOri};
                    DB.execute(FAHCommonConstant.AI, sql, param);
                    // 删除条件取值设置值集合
                    sql = "delete from t_fah_dynextfld_valset where fbranchid = ?";
                    DB.execute(FAHCommonConstant.AI, sql, param);
                }

                // 保存条件取值设置分支、条件取值设置值集合数据
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                // With an empty grid nothing is saved, and the parent receives 0 after the old
                // branch has been deleted.
                Long branchId = 0L;
                if (CollectionUtils.isNotEmpty(entryEntity)) {
                    List<DynamicExtractFieldValueSetData> saveData = new LinkedList<>();
                    FahMulConditionUsageEnum usageEnum = this.getUsageEnum();
                    if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
                        // Event-line usage gets a fresh branch id on every save: one data object
                        // holding one value set per grid row, all sharing the entry_condition
                        // config of fah_evt_gen_rule.
                        branchId = DB.genLongId("t_fah_dynextfld_valset");
                        DynamicExtractFieldValueSetData value = new DynamicExtractFieldValueSetData();
                        value.setBranchId(branchId);
                        List<DynamicExtractFieldValueSet> fieldValueSetList = new LinkedList<>();
                        value.setFieldValueSetList(fieldValueSetList);
                        DynamicExtractFieldCfg fieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg("fah_evt_gen_rule", "entry_condition");
                        for (int i = 0; i < entryEntity.size(); i++) {
                            DynamicObject entry = entryEntity.get(i);
                            DynamicExtractFieldValueSet fieldValueSet = new DynamicExtractFieldValueSet();
                            fieldValueSetList.add(fieldValueSet);
                            // Branch sequence is 1-based row position; three rows get 1, 2 and 3.
                            fieldValueSet.setBranchSeq(i + 1);
                            FahTargetFieldEnum fieldType = FahTargetFieldEnum.EVT_LINE_CONDITION;
                            fieldValueSet.setGroupSeq(fieldType.getCode());
                            fieldValueSet.setFilterRule(fieldType.getNumber());
                            DynamicObject evtLineType = entry.getDynamicObject(KEY_EVT_LINE_TYPE);
                            if (evtLineType != null) {
                                fieldValueSet.setRefPropValue(evtLineType.getLong("id"));
                            }
                            fieldValueSet.setDynExtFieldCfg(fieldCfg);
                            // The generate flag is stored as a boolean constant, with the same
                            // string kept as both text and constant value.
                            fieldValueSet.setOutputDataType(DataValueTypeEnum.Bool);
                            fieldValueSet.setGetValueType(ExtractTypeEnum.CONSTANT_VALUE);
                            fieldValueSet.setTextValue(entry.getString(KEY_GEN_EVT_LINE));
                            fieldValueSet.setConstantValue(entry.getString(KEY_GEN_EVT_LINE));
                        }
                        saveData.add(value);
                    } else {
                        // Other usages save the cached objects, putting every row into the branch
                        // id of row 0's cached setting. Rows map to cache keys by position, 0
                        // through size-1.
                        Map<Integer, DynamicExtractFieldValueSetData> fieldSettingValueCache = this.getFieldSettingValueCache();
                        branchId = fieldSettingValueCache.get(0).getBranchId();

                        for (int i = 0; i < entryEntity.size(); i++) {
                            DynamicExtractFieldValueSetData value = fieldSettingValueCache.get(i);
                            value.setBranchId(branchId);
                            // Only the first value set of each cached object receives the row's
                            // sequence and assist type id.
                            value.getFieldValueSetList().get(0).setBranchSeq(i + 1);
                            // 若为会计科目辅助核算或者现金流量项目，则需要获取一次辅助核算ID
                            DynamicObject asstacttype = (DynamicObject)entryEntity.get(i).get(KEY_ASSTACTTYPE);
                            if (asstacttype != null) {
                                value.getFieldValueSetList().get(0).setAsstActId(asstacttype.getLong("id"));
                            }
                            saveData.add(value);
                        }
                    }
                    long ruleId = ObjectConverterFactory.getLong(this.getView().getFormShowParameter()
                        .getCustomParam(PARAM_RULEID));
                    // Rule id must be stamped on every value set before saveExtractFieldValueSet
                    // stores them.
                    this.setRuleId(ruleId, saveData);
                    ExtractFieldUtils.saveExtractFieldValueSet(saveData);
                }
                // The parent receives the branch id that now identifies the saved settings, or 0
                // when there were no rows.
                this.getView().returnDataToParent(branchId);
                this.getView().close();
            } catch (Exception e) {
                // Any exception marks the transaction for rollback, undoing the deletes as well.
                // The error is shown, and the view is neither given a return value nor closed.
                txHandle.markRollback();
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private void setRuleId(long ruleId, List<DynamicExtractFieldValueSetData> saveData) {
        // Stamps the rule id on every value set; data objects with a null or empty list are passed
        // over.
        for (DynamicExtractFieldValueSetData valueSetData : saveData) {
            if (CollectionUtils.isNotEmpty(valueSetData.getFieldValueSetList())) {
                for (DynamicExtractFieldValueSet valueSet : valueSetData.getFieldValueSetList()) {
                    valueSet.setRuleId(ruleId);
                }
            }
        }

    }

    private FahMulConditionUsageEnum getUsageEnum() {
        String usageCode =
            (String)this.getView().getFormShowParameter().getCustomParam("condition_usage");
        // The code is parsed with FahMulConditionUsageEnum.parseByCode; a null result, for a
        // missing or unknown code, becomes a business exception.
        FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode(usageCode);
        if (null == usage) {
            throw new KDBizException("no usage");
        }
        return usage;
    }
}
