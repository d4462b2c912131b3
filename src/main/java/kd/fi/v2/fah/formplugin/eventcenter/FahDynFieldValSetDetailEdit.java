/*
 * Edits one value-source branch of a dynamic extract field and hands it back to the parent form.
 * The user picks a mode in the valsettype combo, and only the input control for that mode is
 * shown. Each input opens a modal sub-form, and that sub-form's close callback writes two things
 * into the model: a display text into the visible control, and a serialized payload into a hidden
 * field (fielddata, mappingdata or billfiled). On OK, the model values become a
 * DynamicExtractFieldValueSet, which is returned through returnDataToParent. The field
 * configuration and the reference-field caption map are kept Base64-serialized in the page cache,
 * so every handler reads them from there rather than relying on state from an earlier event.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.PresetSysFieldEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <pre>
 * 动态字段取值明细编辑插件
 * </pre>
 **/
public class FahDynFieldValSetDetailEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Control keys of this form. The OK and cancel buttons are handled in click; the other keys
     * name model fields or the input controls toggled per mode.
     */
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String VALSET_TYPE = "valsettype";
    private static final String FIXFIELD = "fixfield";
    /**
     * Hidden field holding the raw source-field key returned by the field tree. BILL_FIELD_TREE
     * holds the display name shown for that key.
     */
    private static final String BILLFIELD = "billfiled";
    private static final String BILL_FIELD_TREE = "billfieldtree";
    private static final String MAPPINGFILED = "mappingfiled";
    private static final String PRESETFIELD = "presetfiled";
    private static final String REFERENCE_FIELD = "referencefield";

    /**
     * Combo for preset system fields. Its items are filled only by selectForPresetSysField.
     */
    private static final String PRESET_SYS_FIELD = "presetsysfield";
    private static final String LOGIC = "logic";
    private static final String EXPRESSIONFIELD = "expressionfield";
    private static final String BTN_OK = "btnok";
    /**
     * Hidden JSON payload shared by the constant and expression modes: a ConstantValue or a
     * VchTplExpression. Whichever mode's sub-form closed last overwrites it.
     */
    private static final String FIELD_DATA = "fielddata";
    /**
     * Hidden Base64 payload for the mapping mode: a whole serialized DynamicExtractFieldValueSet,
     * including its mapping entries.
     */
    private static final String MAPPING_DATA = "mappingdata";
    private static final String CONDITION_EXTRACT = "conditionextract";

    /**
     * Controls whose visibility valSetTypeChange sets: each is shown only when it is in that
     * call's visible set. A control for a new mode must be listed here, or it is never toggled.
     * BILLFIELD is absent from the list, so its visibility is never changed here.
     */
    private static final String[] DYNAMIC_FIELDS = {
            FIXFIELD,
            BILL_FIELD_TREE,
            PRESETFIELD,
            EXPRESSIONFIELD,
            MAPPINGFILED,
            LOGIC,
            REFERENCE_FIELD,
            PRESET_SYS_FIELD,
            CONDITION_EXTRACT};

    /**
     * 动态字段取值配置基本信息
     */
    private DynamicExtractFieldCfg dynExtFieldCfg;

    /**
     * Wires the clickable input controls and both buttons to click. It also registers this plugin
     * as the F7 listener of the condition-extract basedata field, so that beforeF7Select can
     * filter its list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
        addClickListeners(FIXFIELD, BILLFIELD, PRESETFIELD, EXPRESSIONFIELD, MAPPINGFILED,
                BILL_FIELD_TREE,REFERENCE_FIELD);
        BasedataEdit basedataEdit = this.getControl(CONDITION_EXTRACT);
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * The first call loads the configuration from the sourcePage and sourcePageField custom params
     * and caches it in the page cache as Base64. Later calls only deserialize the cache. Callers
     * reassign the field from the return value before using it.
     */
    private DynamicExtractFieldCfg loadDynamicExtractFieldCfg() {
        String extFieldCfgCache = (String) this.getPageCache().get("dynExtFieldCfg");
        if (null != extFieldCfgCache) {
            dynExtFieldCfg = SerializationUtils.deSerializeFromBase64(extFieldCfgCache);
        } else {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String sourcePage = (String) showParameter.getCustomParam("sourcePage");
            String sourceBillField = (String) showParameter.getCustomParam("sourcePageField");
            dynExtFieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg(sourcePage, sourceBillField);
            this.getPageCache().put("dynExtFieldCfg", SerializationUtils.serializeToBase64(dynExtFieldCfg));
        }
        return dynExtFieldCfg;
    }

    /**
     * Runs once on new data and does two things in order. First it builds the mode combo and picks
     * a default. Then, if SOURCE_MODEL was passed, it overwrites the mode and inputs with the
     * stored branch. beforeBindData later reads the resulting mode to set visibility.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        dynExtFieldCfg = loadDynamicExtractFieldCfg();
        if (null == dynExtFieldCfg) {
            // Without a configuration no mode is set, so this call runs the visibility pass with
            // no mode resolved before the tip is shown.
            valSetTypeChange(null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("不存在字段配置信息，请先配置。", "FahDynFieldValSetDetailEdit_1", "fi-ai-formplugin",
                            new Object[0]));
        } else {
            // The form title starts as the configured name and is replaced by the source field's
            // display name when that property is found on the source page entity.
            String fieldName = dynExtFieldCfg.getName();

            String page = dynExtFieldCfg.getSourcePage();

            if (page != null) {
                // 获取数据实体类型
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(page);
                if (entityType != null) {
                    String field = dynExtFieldCfg.getSourceField();
                    IDataEntityProperty prop;
                    // For a dotted path only the last segment is looked up. For example,
                    // "entryentity.amount" looks up "amount" on the main entity type.
                    if (field.contains(".")) {
                        prop = entityType.findProperty(field.split("\\.")[field.split("\\.").length - 1]);
                    } else {
                        prop = entityType.findProperty(field);
                    }

                    if (prop != null) {
                        fieldName = prop.getDisplayName().getLocaleValue();
                    }
                }
            }

            if (StringUtils.isNotBlank(fieldName)) {
                this.getView().setFormTitle(new LocaleString(fieldName));
            }
            // 初始化设置备选取值方式
            List<ExtractModeEnum> enableFunctions = dynExtFieldCfg.getEnableFunctions();
            // 合并其他的取值方式即拓展取值配置的方式
            String functionExt = (String) this.getView().getFormShowParameter().getCustomParam("function_ext");
            // Extra modes from the function_ext JSON array are inserted at index 0. They therefore
            // come first in the combo and become the fallback default when no page-specific
            // default applies.
            if (StringUtils.isNotEmptyEx(functionExt)) {
                if (null == enableFunctions) {
                    enableFunctions = new ArrayList<>(4);
                }
                List<ExtractModeEnum> functionExtList = JSON.parseArray(functionExt, ExtractModeEnum.class);
                enableFunctions.addAll(0, functionExtList);
            }
            if (null != enableFunctions && !enableFunctions.isEmpty()) {
                List<ComboItem> items = new ArrayList<>();
                for (ExtractModeEnum extractModeEnum : enableFunctions) {
                    // Null modes, and modes that have no ExtractTypeEnum counterpart, are skipped,
                    // so the combo can end up with fewer items than enableFunctions.
                    if (null != extractModeEnum) {
                        ExtractTypeEnum typeEnum = ExtractTypeEnum.getEnumByExtractModeEnum(extractModeEnum);
                        if (typeEnum != null) {
                            ComboItem item = new ComboItem();
                            // Combo values are enum codes as strings. Every later comparison
                            // against a combo value therefore uses String.valueOf(code).
                            item.setValue(String.valueOf(typeEnum.getCode()));
                            item.setCaption(new LocaleString(typeEnum.getDesc().loadKDString()));
                            items.add(item);
                        }
                    }
                }
                ComboEdit comboEdit = (ComboEdit) this.getView().getControl(VALSET_TYPE);
                comboEdit.setComboItems(items);
                if (!items.isEmpty()) {
                    String valSetType = null;
                    // A page-specific default is looked up only when there is a choice. A single
                    // item is selected directly.
                    if (items.size() > 1) {
                        ExtractTypeEnum defaultGetValueType = getDefaultGetValueType(items);
                        if (null != defaultGetValueType) {
                            // The default counts only if the combo offers it. For example,
                            // fah_otherfieldset asks for SOURCE_FIELD; if SOURCE_FIELD is not
                            // among the items, the first item is used instead.
                            ComboItem comboItem =
                                    items.stream().filter(it -> String.valueOf(defaultGetValueType.getCode()).equals(it.getValue())).findFirst()
                                            .orElse(null);
                            if (null != comboItem) {
                                valSetType = comboItem.getValue();
                            }
                        }
                    }
                    if (null == valSetType) {
                        valSetType = items.get(0).getValue();
                    }
                    this.getModel().setValue(VALSET_TYPE, valSetType);
                }
            }
        }

        // 查看已有数据
        String sourceModel = (String) this.getView().getFormShowParameter().getCustomParam("SOURCE_MODEL");
        if (StringUtils.isBlank(sourceModel)) {
            return;
        }
        DynamicExtractFieldValueSetData fieldValueSetData =
                SerializationUtils.deSerializeFromBase64(sourceModel);
        List<DynamicExtractFieldValueSet> fieldValueSetList = fieldValueSetData.getFieldValueSetList();
        if (null == fieldValueSetList || fieldValueSetList.isEmpty()) {
            return;
        }

        // 分支序号
        String branchSeqStr = (String) this.getView().getFormShowParameter().getCustomParam("branchSeq");
        // branchSeq selects which branch of the saved list to show. A blank value means branch 0,
        // and the index must be within the list's size.
        int branchSeq = StringUtils.isBlank(branchSeqStr) ? 0 : Integer.parseInt(branchSeqStr);
        DynamicExtractFieldValueSet valueSet = fieldValueSetList.get(branchSeq);
        ExtractTypeEnum getValueType = valueSet.getGetValueType();
        if (null != getValueType) {
            // The stored mode replaces the default chosen above. Each case then fills that mode's
            // display control, and its hidden payload where one exists, so OK can rebuild the same
            // value.
            this.getModel().setValue(VALSET_TYPE, String.valueOf(getValueType.getCode()));
            switch (getValueType) {
                case CONSTANT_VALUE:
                    String constantValueStr = valueSet.getConstantValue();
                    if (StringUtils.isNotBlank(constantValueStr)) {
                        ConstantValue constantValue = SerializationUtils.fromJsonString(constantValueStr, ConstantValue.class);
                        // The shown text falls back to the raw value when there is no name. For
                        // example, value 100 with an empty name shows "100".
                        String name = StringUtils.isEmpty(constantValue.getName()) ? String.valueOf(constantValue.getValue()) : constantValue.getName();
                        this.getModel().setValue(FIXFIELD, name);
                        this.getModel().setValue(FIELD_DATA, constantValueStr);
                    }
                    break;
                case SOURCE_FIELD:
                    this.getModel().setValue(BILL_FIELD_TREE, valueSet.getShowName());
                    this.getModel().setValue(BILLFIELD, valueSet.getTextValue());
                    break;
                case EXPRESSION:
                    String expressionValueStr = valueSet.getExpressionValue();
                    if (StringUtils.isNotBlank(expressionValueStr)) {
                        VchTplExpression expression =
                                SerializationUtils.fromJsonString(expressionValueStr, VchTplExpression.class);
                        this.getModel().setValue(EXPRESSIONFIELD, expression.getExprTran());
                        this.getModel().setValue(FIELD_DATA, expressionValueStr);
                    }
                    break;
                case MAPPING:
                    // The whole value set is re-serialized, so the mapping sub-form and the OK
                    // handler see its mapping entries and defaults again.
                    this.getModel().setValue(MAPPING_DATA, SerializationUtils.serializeToBase64(valueSet));
                    this.getModel().setValue(MAPPINGFILED, ExtractFieldUtils.genDynFldCfgDisplayName(valueSet));
                    break;
                case REFERENCE_FIELD:
                    this.getModel().setValue(REFERENCE_FIELD, valueSet.getTextValue());
                    break;
                case CONDITION_EXTRACT:
                    // The condition-extract id is stored as text and converted to a Long, because
                    // the basedata field is set by primary key.
                    this.getModel().setValue(CONDITION_EXTRACT,
                            ObjectConverterFactory.getLong(valueSet.getTextValue()));
                    break;
                case PRESET_SYS_FIELD:
                    this.getModel().setValue(PRESET_SYS_FIELD, valueSet.getTextValue());
                    break;
                default:
            }
        }
    }

    /**
     * 获取默认的取值方式，结合来源页面和来源字段进行判断
     *
     * @param items 提供的取值方式列表
     * @return 取值方式枚举对象
     */
    private ExtractTypeEnum getDefaultGetValueType(List<ComboItem> items) {
        // Maps the source page and field to the preferred mode. It returns null when either custom
        // param is missing or no rule matches. For example, fah_acctrule with field account gives
        // RELATION if the combo offers it, and MAPPING otherwise.
        ExtractTypeEnum extractTypeEnum = null;
        String sourcePage = (String) this.getView().getFormShowParameter().getCustomParam("sourcePage");
        String sourcePageField = (String) this.getView().getFormShowParameter().getCustomParam("sourcePageField");
        if (null != sourcePage && null != sourcePageField) {
            switch (sourcePage) {
                case "fah_acctrule":
                    // 会计科目配置
                    if ("account".equals(sourcePageField)) {
                        // 科目的取值方式默认是映射，包含关系时默认取关系
                        if (hasSpecificComboItem(items, String.valueOf(ExtractTypeEnum.RELATION.getCode()))) {
                            extractTypeEnum = ExtractTypeEnum.RELATION;
                        } else {
                            extractTypeEnum = ExtractTypeEnum.MAPPING;
                        }
                    }
                    break;
                case "fah_asstact_set":
                    // 核算项目配置 包含关系时默认取关系，否则取单据字段
                    if (hasSpecificComboItem(items, String.valueOf(ExtractTypeEnum.RELATION.getCode()))) {
                        extractTypeEnum = ExtractTypeEnum.RELATION;
                    } else {
                        extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
                    }
                    break;
                case "fah_otherfieldset":
                    extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
                    break;
                // For fah_cashflowitem_set, only the three listed fields get a default. Any other
                // field leaves the result null, and the first item is used.
                case "fah_cashflowitem_set":
                    // 现金流量项目配置的现金流量项目，现金流量附属项目默认获取项目映射
                    if ("cashflowitem".equals(sourcePageField) || "cashflowsupitem".equals(sourcePageField)) {
                        extractTypeEnum = ExtractTypeEnum.MAPPING;
                    } else if ("cashflowitemassgrp".equals(sourcePageField)) {
                        extractTypeEnum = ExtractTypeEnum.SOURCE_FIELD;
                    }
                    break;
                // For fah_evt_gen_rule, RELATION is the only default, and only for sub_customvalue
                // when RELATION is offered. Otherwise null is returned.
                case "fah_evt_gen_rule":
                    if ("sub_customvalue".equals(sourcePageField)) {
                        // 自定义核算信息，包含关系的情况下默认获取关系
                        if (hasSpecificComboItem(items, String.valueOf(ExtractTypeEnum.RELATION.getCode()))) {
                            extractTypeEnum = ExtractTypeEnum.RELATION;
                        }
                    }
                    break;
                default:
            }
        }
        return extractTypeEnum;
    }

    /**
     * 判断下拉项列表中是否有指定的下拉项
     *
     * @param items             下拉项列表
     * @param specificComboItem 指定的下拉项值
     * @return true：存在
     */
    private static boolean hasSpecificComboItem(List<ComboItem> items, String specificComboItem) {
        // Matches on the combo item value string, so callers pass String.valueOf of an enum code.
        ComboItem comboItem = items.stream().filter(it -> specificComboItem.equals(it.getValue()))
                .findFirst().orElse(null);
        return null != comboItem;
    }

    /**
     * Runs before each bind and re-applies visibility from the current mode. This covers both the
     * default mode and a mode restored in afterCreateNewData.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 根据取值方式判断展示哪些字段
        String valSetType = (String) this.getModel().getValue(VALSET_TYPE);
        valSetTypeChange(valSetType);
    }

    /**
     * Handles two things. A change to the mode combo switches the visible control. Blanking a
     * display control clears its hidden payload.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        if (prop.getName().equals(VALSET_TYPE)) {
            String type = change[0].getNewValue().toString();
            valSetTypeChange(type);
        }
        // 当属性值为空时,清空选上数据
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (!StringUtils.isBlank(newValue)) {
            return;
        }
        String name = e.getProperty().getName();
        if (FIXFIELD.equals(name) || EXPRESSIONFIELD.equals(name)) {
            this.getModel().setValue(FIELD_DATA, "");
        } else if (MAPPINGFILED.equals(name)) {
            this.getModel().setValue(MAPPING_DATA, "");
        } else if (BILL_FIELD_TREE.equals(name)){
            this.getModel().setValue(BILLFIELD, "");
        }
    }

    /**
     * 切换取值方式，只显示当前取值方式对应的字段
     *
     * @param type 转换的取值方式
     */
    private void valSetTypeChange(String type) {
        // Collects the keys to show for the given mode, then hides every other control in
        // DYNAMIC_FIELDS. Some modes also fill their controls as a side effect here.
        Set<String> visibleFields = new HashSet<>();

        ExtractTypeEnum valSetTypeEnum = ExtractTypeEnum.getEnumByCode(type);
        if (null != valSetTypeEnum) {
            switch (valSetTypeEnum) {
                case CONSTANT_VALUE:
                    visibleFields.add(FIXFIELD);
                    break;
                case SOURCE_FIELD:
                    visibleFields.add(BILL_FIELD_TREE);
                    break;
                case EXPRESSION:
                    visibleFields.add(EXPRESSIONFIELD);
                    break;
                case MAPPING:
                    visibleFields.add(MAPPINGFILED);
                    break;
                case REFERENCE_FIELD:
                    // 引用字段
                    visibleFields.add(REFERENCE_FIELD);

                    // Reference-field combo items are rebuilt from the dyn_param custom param on
                    // every switch to this mode.
                    String referenceFieldInfo = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
                    List<ComboItem> items = ReferenceFieldUtil.buildReferenceFieldComboItems(referenceFieldInfo);
                    ComboEdit comboEdit = this.getView().getControl(REFERENCE_FIELD);
                    comboEdit.setComboItems(items);

                    // 保存多语言映射
                    Map<String, String> referenceFieldMap = new HashMap<>(items.size());
                    for (ComboItem item : items) {
                        referenceFieldMap.put(item.getValue(), item.getCaption().getLocaleValue());
                    }
                    this.getPageCache().put("referenceFieldMap",
                            SerializationUtils.serializeToBase64(referenceFieldMap));
                    break;
                case CONDITION_EXTRACT:
                    visibleFields.add(CONDITION_EXTRACT);
                    break;
                case PRESET_SYS_FIELD:
                    visibleFields.add(PRESET_SYS_FIELD);
                    // Fills the preset system field combo and gives it a default the first time
                    // this mode is shown.
                    selectForPresetSysField();
                    break;
                case PRESET_FILED:
                    visibleFields.add(PRESETFIELD);
                    break;
                case RELATION:
                    visibleFields.add(LOGIC);
                    // The relation mode has no input. LOGIC only shows a fixed description for the
                    // three known page and field pairs. For any other source, null is written,
                    // which clears it.
                    String logicDesc = null;
                    String sourcePage = (String) this.getView().getFormShowParameter().getCustomParam("sourcePage");
                    String sourcePageField =
                            (String) this.getView().getFormShowParameter().getCustomParam("sourcePageField");

                    if ("fah_evt_gen_rule".equals(sourcePage) && "sub_customvalue".equals(sourcePageField)) {
                        // 自定义核算维度的业务维度字段的 关系 结果
                        logicDesc =
                                ResManager.loadKDString("前置事件对应业务维度", "FahDynFieldValSetDetailEdit_2",
                                        "fi-ai-formplugin", new Object[0]);
                    } else if ("fah_acctrule".equals(sourcePage) && "account".equals(sourcePageField)) {
                        // 会计科目配置的科目字段上的 关系 结果
                        logicDesc =
                                ResManager.loadKDString("前置事件对应科目", "FahDynFieldValSetDetailEdit_3",
                                        "fi-ai-formplugin", new Object[0]);
                    } else if ("fah_asstact_set".equals(sourcePage)) {
                        // 核算项目配置的核算维度的 关系 结果
                        logicDesc =
                                ResManager.loadKDString("前置事件对应核算维度",
                                        "FahDynFieldValSetDetailEdit_4", "fi-ai-formplugin",
                                        new Object[0]);
                    }

                    this.getModel().setValue(LOGIC, logicDesc);
                    break;
                default:
            }
        }

        // Every dynamic control not in the set is hidden. An unknown or null mode therefore hides
        // them all.
        for (String dynamicField : DYNAMIC_FIELDS) {
            this.getView().setVisible(visibleFields.contains(dynamicField), dynamicField);
        }
    }

    /**
     * 选择系统字段
     *
     * 目前仅用于 fah_acctrule 的 fcreator 字段
     */
    public void selectForPresetSysField(){
        // 动态字段的来源页面及字段
        String srcPage = (String) this.getView().getFormShowParameter().getCustomParam("sourcePage");
        String srcPageField =
                (String) this.getView().getFormShowParameter().getCustomParam("sourcePageField");
        // 可供选择的系统字段
        List<ComboItem> preSysItems = new ArrayList<>();
        // Page and field are compared without case. Only fah_acctrule with fcreator gets the local
        // system operator item; any other source gets an empty combo.
        if ("fah_acctrule".equalsIgnoreCase(srcPage) && "fcreator".equalsIgnoreCase(srcPageField)) {
            preSysItems.add(new ComboItem(new LocaleString(PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getDesc()),
                    PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getCode()));
        }
        ComboEdit preSysFieldEdit = this.getView().getControl("presetsysfield");
        preSysFieldEdit.setComboItems(preSysItems);
        // The default code is written only when the field is empty, so a value restored from saved
        // data is kept.
        if(this.getModel().getValue("presetsysfield") == null) {
            this.getModel().setValue("presetsysfield", PresetSysFieldEnum.LOCAL_SYS_OPERATOR.getCode());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the condition-extract field is handled. It fetches the usable condition settings
        // for the target field and narrows the F7 list to them.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case CONDITION_EXTRACT:
                dynExtFieldCfg = loadDynamicExtractFieldCfg();
                // 根据动态字段配置（来源单据名称、来源单据字段）唯一标识字段
                Boolean isCashFlow = (Boolean) this.getView().getFormShowParameter().getCustomParam("cacheKey_isCashFlow");
                // The target field type is derived from the configured source page and field, plus
                // the isCashFlow flag passed in by the opener.
                FahTargetFieldEnum fieldType =
                        FahTargetFieldEnum.fromPageAndField(dynExtFieldCfg.getSourcePage(),
                        dynExtFieldCfg.getSourceField(), isCashFlow);
                // 核算项目场景下，需要补充核算项目配置的ID用于获取对应的[取值结构]
                Long asstactId = (Long) this.getView().getFormShowParameter().getCustomParam("asstactId");
                // 返回可选数据
                Set<Long> conditionSettingPks = FahConditionSettingUtil.queryUsableRecordPks(fieldType, asstactId);
                ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();

                // Forwards the caller's parameters to the list form, so a new condition setting
                // created from the list uses the same context.
                list.setCustomParam("dyn_param",this.getView().getFormShowParameter().getCustomParam("dyn_param"));
                list.setCustomParam("condition_usage",this.getView().getFormShowParameter().getCustomParam("condition_usage"));
                list.setCustomParam("dyn_param_target_field",this.getView().getFormShowParameter().getCustomParam("dyn_param_target_field"));
                list.setCustomParam("dyn_param_target_field_asst_id",this.getView().getFormShowParameter().getCustomParam("dyn_param_target_field_asst_id"));
                // The list's close callback is tagged condition_setting. closedCallBack then
                // writes the chosen id into the basedata field.
                list.setCloseCallBack(new CloseCallBack(this, "condition_setting"));

                String dyn_param = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
                // Without dyn_param only the usable-id filter is applied before returning.
                if (StringUtils.isEmpty(dyn_param)) {
                    list.getListFilterParameter().setFilter(new QFilter("id", "in", conditionSettingPks));
                    return;
                }
                // dyn_param is a JSON object of string entries. Only the source bill type and the
                // entry that holds the amount field are read here.
                Map<String, String> dynParam = SerializationUtils.fromJsonString(dyn_param,
                        Map.class);
                // 来源单据类型
                String billType = dynParam.get("RefField_srcBillType");
                // 金额字段所在分录标识
                String amountEntryNum = dynParam.get("RefField_srcBillEntry");
                // 取值结构来源字段来源单据
                List<String> entryNumList = new ArrayList<>();
                entryNumList.add(billType);
                // 金额字段不在单据头时，补充其所在分录及子分录的父分录
                if (!Objects.equals(billType, amountEntryNum)) {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                            billType);
                    EntityType entityType = dataEntityType.getAllEntities().get(amountEntryNum);
                    entryNumList.add(entityType.getName());
                    if (entityType instanceof SubEntryType) {
                        entryNumList.add(entityType.getParent().getName());
                    }
                }
                // 取值结构的来源字段必须来源于 来源单据 的 来源分录
                QFilter entryFilter = new QFilter("srcentry", "in", entryNumList);
                entryFilter.and("srcbill", "=", billType);
                entryFilter.and("id", "in", conditionSettingPks);
                list.getListFilterParameter().setFilter(entryFilter);
                break;
            default:
        }
    }

    /**
     * Dispatches clicks on input controls to their sub-forms, and handles the OK and cancel
     * buttons.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        IDataModel model = this.getModel();
        switch (ctlSource.getKey()) {
            case BILL_FIELD_TREE:
                showBillFieldTee();
                break;
            // Opens the constant editor. A dataType custom param takes priority over the
            // configuration's output type and base data settings.
            case FIXFIELD:
                // 固定值
                dynExtFieldCfg = loadDynamicExtractFieldCfg();
                String dataTypeCode = (String) this.getView().getFormShowParameter().getCustomParam("dataType");
                if (!StringUtils.isEmptyEx(dataTypeCode)) {
                    DataValueTypeEnum dataValueTypeEnum = DataValueTypeEnum.getEnum(dataTypeCode);
                    String basePropNumber = null;
                    Long assistProp = null;
                    // For base data, baseDataType names the base data entity. For assistant data,
                    // the entity is fixed and baseDataType is parsed as a Long id.
                    if (dataValueTypeEnum == DataValueTypeEnum.BaseProp) {
                        basePropNumber = (String) this.getView().getFormShowParameter().getCustomParam("baseDataType");
                    } else if (dataValueTypeEnum == DataValueTypeEnum.AssistProp) {
                        basePropNumber = "bos_assistantdata_detail";
                        Object baseDataType = this.getView().getFormShowParameter().getCustomParam("baseDataType");
                        if (baseDataType != null) {
                            assistProp = Long.parseLong(baseDataType.toString());
                        }
                    }
                    showConstantForm(FIXFIELD, dataValueTypeEnum, basePropNumber, assistProp);
                    break;
                }
                // Reached only when no dataType param was passed, so the configuration must be
                // present here.
                showConstantForm(FIXFIELD, dynExtFieldCfg.getOutputDataType(), dynExtFieldCfg.getBaseProp(),
                        dynExtFieldCfg.getAssistProp());
                break;
            case EXPRESSIONFIELD:
                showFormulaForm();
                break;
            case MAPPINGFILED:
                showMappingForm();
                break;
            case KEY_BTNCANCEL:
                this.getView().close();
                break;
            // Builds the result from the current mode. A payload is returned only when the mode
            // produced a non-blank fieldDataStr; dynFldDesc becomes its display text.
            case KEY_BTNOK:
                Map<String, Object> result = new HashMap<>(3);
                DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();

                // 主表主键ID
                long valId = DBServiceHelper.genLongIds("fah_dyn_extfld_val", 1)[0];
                fieldValue.setId(valId);

                // 规则ID
                Object sourcePageId = getView().getFormShowParameter().getCustomParam("sourcePageId");
                if (null != sourcePageId) {
                    fieldValue.setRuleId(Long.parseLong(sourcePageId.toString()));
                }
                // 动态字段配置
                dynExtFieldCfg = loadDynamicExtractFieldCfg();
                if (null != dynExtFieldCfg) {
                    fieldValue.setDynExtFieldCfg(dynExtFieldCfg);
                }

                String valsetType = (String) model.getValue(VALSET_TYPE);
                // An unknown or empty mode leaves the mode unset and skips the switch, so only an
                // empty map is returned.
                ExtractTypeEnum valSetTypeEnum = ExtractTypeEnum.getEnumByCode(valsetType);
                fieldValue.setGetValueType(valSetTypeEnum);
                String dynFldDesc=null;
                String fieldDataStr = null;

                if (null != valSetTypeEnum) {
                    switch (valSetTypeEnum) {
                        // The constant JSON is stored whole in the constant value. Its typed value
                        // is also copied into the typed column for its data type.
                        case CONSTANT_VALUE:
                            fieldDataStr = (String) model.getValue(FIELD_DATA);
                            if (StringUtils.isNotBlank(fieldDataStr)) {
                                fieldValue.setConstantValue(fieldDataStr);
                                // 常量值
                                ConstantValue fieldData =
                                        SerializationUtils.fromJsonString(fieldDataStr, ConstantValue.class);
                                Object dataValue = fieldData.getValue();
                                if (null != dataValue) {
                                    DataValueTypeEnum typeEnum = fieldData.getDataType();
                                    switch (typeEnum) {
                                        case Date:
                                            Date date;
                                            try {
                                                // Date constants must match DateUtil's long format.
                                                // A parse failure raises a KDBizException, and the
                                                // form stays open.
                                                date = DateUtil.getLongFormat().parse(dataValue.toString());
                                            } catch (ParseException e) {
                                                throw new KDBizException("date parse error");
                                            }
                                            fieldValue.setDateValue(date);
                                            break;
                                        // For base data, the text value and base prop both hold
                                        // the base data entity number, and the reference value
                                        // holds the selected record id.
                                        case BaseProp:
                                            fieldValue.setTextValue(fieldData.getBaseProp());
                                            fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
                                            fieldValue.setBaseProp(fieldData.getBaseProp());
                                            break;
                                        // Assistant data records its group id as text, with the
                                        // fixed assistant-data entity as base prop, when a group
                                        // is known. The selected id is always stored as a long.
                                        case AssistProp:
                                        	if (fieldData.getAssistProp() != null) {
                                        		fieldValue.setTextValue(String.valueOf(fieldData.getAssistProp()));
                                            	fieldValue.setAssistProp(fieldData.getAssistProp());
                                            	fieldValue.setBaseProp("bos_assistantdata_detail");
                                        	}
                                        	fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
                                            break;
                                        case Int:
                                            fieldValue.setRefPropValue(Long.parseLong(dataValue.toString()));
                                            break;
                                        case Bool:
                                        // Bool, String and Decimal all go into the text value, for
                                        // example "12.50" for a decimal.
                                        case String:
                                        case Decimal:
                                            // 统一使用字符串存储常量值
                                            fieldValue.setTextValue(dataValue.toString());
                                            break;
                                        default:
                                            break;
                                    }
                                    // The constant's name is preferred for the description,
                                    // falling back to the raw value's text.
                                    dynFldDesc = null == fieldData.getName() ? dataValue.toString() : fieldData.getName();
                                }
                            }
                            break;
                        // The raw field key is the payload and the tree's display name is the
                        // description. An empty key returns nothing.
                        case SOURCE_FIELD:
                            fieldDataStr = (String) this.getModel().getValue(BILLFIELD);
                            fieldValue.setTextValue(fieldDataStr);
                            dynFldDesc = (String) this.getModel().getValue(BILL_FIELD_TREE);
                            fieldValue.setShowName(dynFldDesc);
                            break;
                        case EXPRESSION:
                            fieldDataStr = (String) model.getValue(FIELD_DATA);
                            if (StringUtils.isNotBlank(fieldDataStr)) {
                                fieldValue.setExpressionValue(fieldDataStr);
                                dynFldDesc = (String) this.getModel().getValue(EXPRESSIONFIELD);
                            }
                            break;
                        // The mapping payload is deserialized again so its settings can be copied
                        // onto the new value set. Its entries are re-keyed under the new id.
                        case MAPPING:
                            fieldDataStr = (String) this.getModel().getValue(MAPPING_DATA);
                            if (StringUtils.isNotBlank(fieldDataStr)) {
                                DynamicExtractFieldValueSet valueSet =
                                        SerializationUtils.deSerializeFromBase64(fieldDataStr);
                                List<DynamicExtractFieldValueSetEntry> mappingEntry = valueSet.getFieldValueSetEntry();
                                if (null != mappingEntry) {
                                    // One id is generated per entry, in list order. Each entry
                                    // gets the parent id valId and the next generated entry id,
                                    // replacing any ids it had before.
                                    long[] entryIds =
                                            DBServiceHelper.genLongIds("t_fah_dynextfld_mapen", mappingEntry.size());
                                    int index = 0;
                                    for (DynamicExtractFieldValueSetEntry entry : mappingEntry) {
                                        entry.setId(valId);
                                        entry.setEntryId(entryIds[index]);
                                        index++;
                                    }
                                }
                                fieldValue.setMappingGroupId(valueSet.getMappingGroupId());
                                fieldValue.setEnableMapFailedDef(valueSet.isEnableMapFailedDef());
                                fieldValue.setMapFailedDefVal(valueSet.getMapFailedDefVal());
                                fieldValue.setBaseProp(valueSet.getBaseProp());
                                fieldValue.setAssistProp(valueSet.getAssistProp());
                                fieldValue.setFieldValueSetEntry(mappingEntry);

                                // 取值状态描述
                                dynFldDesc = (String) this.getModel().getValue(MAPPINGFILED);
                                // In mapping mode the display text is also stored as the text
                                // value, next to the mapping's expression value.
                                fieldValue.setTextValue(dynFldDesc);
                                fieldValue.setExpressionValue(valueSet.getExpressionValue());
                            }
                            break;
                        // The selected combo value is the payload. The caption is taken from the
                        // map cached by valSetTypeChange; if that map is missing, the description
                        // stays null.
                        case REFERENCE_FIELD:
                            fieldDataStr = (String) this.getModel().getValue(REFERENCE_FIELD);
                            fieldValue.setTextValue(fieldDataStr);
                            // 从引用字段Id获取显示名称
                            if (StringUtils.isNotBlank(fieldDataStr)) {
                                String referenceFieldMap = (String) this.getPageCache().get("referenceFieldMap");
                                if (StringUtils.isNotBlank(referenceFieldMap)) {
                                    Map<String, String> fieldMap = SerializationUtils.deSerializeFromBase64(referenceFieldMap);
                                    if (null != fieldMap) {
                                        dynFldDesc = fieldMap.get(fieldDataStr);
                                    }
                                }
                            }
                            break;
                        case CONDITION_EXTRACT:
                            // The selected condition setting's id becomes the text value, and its
                            // name becomes both the description and the show name.
                            DynamicObject obj = (DynamicObject) this.getModel().getValue(CONDITION_EXTRACT);
                            if (obj != null) {
                                fieldDataStr = ObjectConverterFactory.getString(obj.getLong("id"));
                                fieldValue.setTextValue(fieldDataStr);
                                dynFldDesc = obj.getString("name");
                                fieldValue.setShowName(dynFldDesc);
                            }
                            break;
                        case PRESET_SYS_FIELD:

                            // The preset code is stored as text. Its description comes from
                            // PresetSysFieldEnum when the code parses.
                            fieldDataStr = (String) this.getModel().getValue(PRESET_SYS_FIELD);
                            if(fieldDataStr != null) {
                                fieldValue.setTextValue(fieldDataStr);
                                // 预设系统字段目前只有本地系统操作员
                                PresetSysFieldEnum presetSysFieldEnum = PresetSysFieldEnum.parseByCode(fieldDataStr);
                                if(presetSysFieldEnum != null) {
                                    dynFldDesc = presetSysFieldEnum.getDesc();
                                }
                            }

                            break;
                        // Relation needs no input: its code is always a non-blank payload, so OK
                        // returns a value even though the user entered nothing.
                        case RELATION:
                            fieldDataStr = String.valueOf(ExtractTypeEnum.RELATION.getCode());
                            dynFldDesc = ExtractTypeEnum.RELATION.getDesc().loadKDString();
                            break;
                        default:
                            break;
                    }
                }
                // A blank payload leaves the result map empty, but the parent still receives it
                // and this form closes.
                if (StringUtils.isNotBlank(fieldDataStr)) {
                    DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
                    String dataStr;
                    // Under the multi-branch parent, the bare value set is returned for that
                    // parent to place. Otherwise it is wrapped as the single branch 0, and its own
                    // id is used as the branch id.
                    if (isMultiBranch()) {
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
                this.getView().returnDataToParent(result);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the source-field tree. The parameter is taken from the param custom param when given,
     * or else built from the source page, field, bill and entry.
     */
    private void showBillFieldTee() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sourcePage = (String) parameter.getCustomParam("sourcePage");
        String sourceField = (String) parameter.getCustomParam("sourcePageField");
        String sourceBill = (String) parameter.getCustomParam("sourceBill");
        String entryNumber = (String) parameter.getCustomParam("entryNumber");
        String paramJson = (String) parameter.getCustomParam("param");
        if (StringUtils.isEmptyEx(paramJson)) {
            DVFPropWinInputParam param =
                    ExtractFieldUtils.buildDVFPropWinInputParam(sourcePage, sourceField, sourceBill, entryNumber);
            paramJson = JSON.toJSONString(param);
        }
        // 去除扩展实体，只展示原始字段树
        DVFPropWinInputParam param = JSON.parseObject(paramJson, DVFPropWinInputParam.class);
        param.setExtEntities(null);
        paramJson = JSON.toJSONString(param);
        showParameter.setCustomParam("param", paramJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, BILL_FIELD_TREE));
        this.getView().showForm(showParameter);
    }

    /**
     * Each action id matches the CloseCallBack name set when the sub-form was opened. Every branch
     * writes a display value together with its hidden payload.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (null == closedCallBackEvent) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case EXPRESSIONFIELD:
                // The formula form returns a VchReturnData whose dataStr is the expression JSON.
                // Its description is shown when present, otherwise the translated expression.
                String returnDataExp = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(returnDataExp)) {
                    VchReturnData retData = SerializationUtils.fromJsonString(returnDataExp, VchReturnData.class);
                    VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    String desp = filterObj.getDescription().toString();
                    if (StringUtils.isEmptyEx(desp)) {
                        desp = filterObj.getExprTran();
                    }
                    this.getModel().setValue(FIELD_DATA, retData.getDataStr());
                    this.getModel().setValue(EXPRESSIONFIELD, desp);
                }
                break;
            case MAPPINGFILED:
                // The mapping form returns the same two keys OK produces: dynFldVal becomes the
                // payload and dynFldDesc the display text.
                Map<String, Object> returnDataMapping = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (null != returnDataMapping) {
                    this.getModel().setValue(MAPPING_DATA, returnDataMapping.get("dynFldVal"));
                    this.getModel().setValue(MAPPINGFILED, returnDataMapping.get("dynFldDesc"));
                }
                break;
            case FIXFIELD:
                String returnDataFix = (String) closedCallBackEvent.getReturnData();
                if (null != returnDataFix) {
                    // Base and assistant data show the record name, since their value is an id.
                    // Other types show the value itself, and the full JSON goes to fielddata.
                    ConstantValue result = SerializationUtils.fromJsonString(returnDataFix, ConstantValue.class);
                    DataValueTypeEnum typeEnum = result.getDataType();
                    if (DataValueTypeEnum.BaseProp == typeEnum
                            || DataValueTypeEnum.AssistProp == typeEnum) {
                        this.getModel().setValue(FIXFIELD, result.getName());
                    } else {
                        this.getModel().setValue(FIXFIELD, result.getValue());
                    }
                    this.getModel().setValue(FIELD_DATA, returnDataFix);
                }
                break;
            case BILL_FIELD_TREE:
                // The tree returns a two-element array: index 0 is the field key and index 1 is
                // its display name.
                String[] returnDataField = (String[]) closedCallBackEvent.getReturnData();
                if (null != returnDataField) {
                    this.getModel().setValue(BILLFIELD, returnDataField[0]);
                    this.getModel().setValue(BILL_FIELD_TREE, returnDataField[1]);
                }
                break;
            case "condition_setting":
                // The list may return a list of selected keys, in which case only the first is
                // used, or a single key. Either way it is parsed into a long id.
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    long id;
                    if (returnData instanceof ArrayList) {
                        id = Long.parseLong(String.valueOf(((ArrayList) returnData).get(0)));
                    } else {
                        id = Long.parseLong(String.valueOf(returnData));
                    }
                    this.getModel().setValue(CONDITION_EXTRACT, id);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the formula editor on the source bill. It refuses with a tip when no source bill was
     * passed in.
     */
    private void showFormulaForm() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
        if (StringUtils.isBlank(sourceBill)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahDynFieldValSetDetailEdit_0",
                            "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");
        showParameter.setCustomParam("build", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCloseCallBack(new CloseCallBack(this, EXPRESSIONFIELD));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the constant editor seeded with the current fielddata when present. Only when
     * fielddata is empty is it seeded with an empty value of the given data type, base entity or
     * assistant group.
     */
    private void showConstantForm(String clickFiled, DataValueTypeEnum dataType, String baseProp, Long assistProp) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_constant_value");
        // 填充值
        String fieldData = (String) this.getModel().getValue(FIELD_DATA);
        ConstantValue value;
        if (StringUtils.isNotEmpty(fieldData)) {
            value = SerializationUtils.fromJsonString(fieldData, ConstantValue.class);
        } else {
            value = new ConstantValue();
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
        }
        showParameter.setCustomParam("value", SerializationUtils.toJsonString(value));
        // Forwards the caller's account-table, value-set-type and org filter params unchanged, for
        // the constant editor to restrict its choices.
        showParameter.setCustomParam("detailselect", Boolean.TRUE.toString());
        // 透传常数取值的过滤参数
        showParameter.setCustomParam("CONSTANT_VALUE_FILTER_ACCOUNT_TABLE_ID",
                this.getView().getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_ACCOUNT_TABLE_ID"));
        showParameter.setCustomParam("CONSTANT_VALUE_FILTER_VAL_SET_TYPE_ID",
                this.getView().getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_VAL_SET_TYPE_ID"));
        showParameter.setCustomParam("CONSTANT_VALUE_FILTER_ORG",
                this.getView().getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_ORG"));
        StyleCss style = new StyleCss();
        style.setWidth("400");
        style.setHeight("140");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, clickFiled));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the mapping editor with the caller's context forwarded. Like the formula editor, it
     * needs a source bill.
     */
    private void showMappingForm() {
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
        if (StringUtils.isBlank(sourceBill)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahDynFieldValSetDetailEdit_0",
                            "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_dyn_extfld_setmapping");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("sourcePage", this.getView().getFormShowParameter().getCustomParam("sourcePage"));
        showParameter.setCustomParam("sourcePageId",
                this.getView().getFormShowParameter().getCustomParam("sourcePageId"));
        showParameter.setCustomParam("sourcePageField",
                this.getView().getFormShowParameter().getCustomParam("sourcePageField"));
        showParameter.setCustomParam("entryNumber",
                this.getView().getFormShowParameter().getCustomParam("entryNumber"));
        showParameter.setCustomParam("sourceBill", sourceBill);
        showParameter.setCustomParam("dyn_param", this.getView().getFormShowParameter().getCustomParam("dyn_param"));
        showParameter.setCustomParam("condition_usage", this.getView().getFormShowParameter().getCustomParam("condition_usage"));
        showParameter.setCustomParam("asstactId",
            this.getView().getFormShowParameter().getCustomParam("asstactId"));
        String dynFldDesc = (String) this.getModel().getValue(MAPPINGFILED);
        // The previous mapping payload is passed only while a display text exists. Because
        // propertyChanged clears mappingdata whenever that text is blanked, a blank text starts
        // the mapping from scratch.
        if (StringUtils.isNotEmptyEx(dynFldDesc)) {
            showParameter.setCustomParam("dynFldVal", this.getModel().getValue(MAPPING_DATA));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, MAPPINGFILED));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * True only when opened from fah_dyn_extfld_set. The OK handler then returns a bare value set
     * instead of a single-branch wrapper.
     */
    public boolean isMultiBranch() {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        return "fah_dyn_extfld_set".equals(parentFormId);
    }
}
