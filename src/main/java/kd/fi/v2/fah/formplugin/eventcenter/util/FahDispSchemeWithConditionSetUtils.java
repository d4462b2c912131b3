/*
 * Supports the event dispatch scheme form in two ways: it drives condition-set selection for each
 * bill area, and it keeps a page-cached record of which value setting each organisation has chosen
 * for each value zone. The open methods show the condition-setting bill or list as a modal dialog,
 * and the dialog's close callback is routed back to the calling plugin under the given key.
 * buildConditionEntryEntity reads the chosen set's rows in seq order and groups them by node, and
 * createRow turns each node into one localized sentence that becomes one entry row. The cache is a
 * Map from org id to a Map from value zone to value setting id, stored Base64-serialized under
 * "entry_condition_data"; every cache method deserializes it, changes it and writes it back.
 * Area-indexed constant arrays are 0-based, while several public methods take a 1-based entrySeq.
 */
package kd.fi.v2.fah.formplugin.eventcenter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.ConditionOperatorCodeEnum;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.models.condition.FahConditionEntryDto;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.util.ConstantValueUtil;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 事件调度方案条件集相关工具类
 */
public class FahDispSchemeWithConditionSetUtils {

    /**
     * 新增条件集
     * @param plugin
     * @param view
     * @param key
     * @param srcBillNumber
     * @param entrySeq 从1开始
     */
    public static void showFahConditionSettingNew(AbstractFormPlugin plugin,IFormView view,
                                                  String key, String srcBillNumber, int entrySeq){
        // Opens a blank condition-setting bill whose reference fields are scoped to the source
        // bill and to the bill area of this entry.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_condition_setting");
        showParameter.setResizable(true);
        showParameter.setCustomParam("is_f7_click_new", "true");
        // entrySeq is 1-based here, so subtracting one gives the array slot; an entrySeq of 0
        // would throw ArrayIndexOutOfBoundsException.
        String billArea = (String) view.getModel().getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq-1]);
        Map<String,String> param =  ReferenceFieldUtil.createReferenceFieldParamV2(srcBillNumber, billArea);
        // The reference-field parameters travel as a JSON string under "dyn_param", and the same
        // key is also set by the list opener below.
        showParameter.getShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        showParameter.getShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.DISPATCH_SCHEME.getCode());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the dialog closes, the platform calls back the given plugin with this key, so the
        // plugin can tell which area's button opened it.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(showParameter);
    }

    /**
     * 查看选取的条件集
     * @param plugin
     * @param view
     * @param valueSettingId
     * @param key
     */
    public static void showFahConditionSettingEdit(AbstractFormPlugin plugin,IFormView view,
                                                   Long valueSettingId, String key){
        // Reopens an existing condition set in edit mode; only the primary key and the callback
        // key are needed, so no area or source-bill parameters are passed.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_condition_setting");
        showParameter.setResizable(true);
        // valueSettingId is used as the primary key of the condition-setting bill to load.
        showParameter.setPkId(valueSettingId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, key));
        view.showForm(showParameter);
    }

    /**
     * 打开条件集清单
     * @param plugin
     * @param view
     * @param model
     * @param key
     * @param srcBillNumber
     * @param entrySeq 从1开始
     */
    public static void showFahConditionSettingList(AbstractFormPlugin plugin,IFormView view,IDataModel model,
                                                   String key, String srcBillNumber, int entrySeq){
        // Shows the condition sets as a lookup list, and the chosen row comes back through the
        // close callback.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("fah_condition_f7");
        parameter.setShowTitle(false);
        parameter.setLookUp(true);

        parameter.setBillFormId("fah_condition_setting");

        // The 1-based entrySeq is converted to a 0-based slot to read this entry's bill area.
        String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq-1]);

        // The three ANDed conditions limit the list to sets built for the same source bill and
        // bill area, so a chosen set always matches the area it is applied to.
        QFilter qFilter = new QFilter("srcbill", QCP.equals, srcBillNumber);
        qFilter.and("srcentry", QCP.equals,billArea);
        qFilter.and("usage",QCP.equals, FahMulConditionUsageEnum.DISPATCH_SCHEME.getCode()); //按场景过滤条件集，只过滤出事件调度方案使用的条件集
        parameter.getListFilterParameter().setFilter(qFilter);
        Map<String,String> param =  ReferenceFieldUtil.createReferenceFieldParamV2(srcBillNumber, billArea);
        parameter.getShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        parameter.getShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.DISPATCH_SCHEME.getCode());

        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        // Single select, so the callback receives one value, which callBackFahConditionSetting
        // passes on as the new set id.
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCloseCallBack(new CloseCallBack(plugin, key));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 条件集选择回调
     * @param view
     * @param model
     * @param returnData
     * @param entrySeq 从1开始
     */
    public static void callBackFahConditionSetting(IFormView view, IDataModel model, Object returnData,
                                                   int entrySeq){
        // Converts the 1-based entrySeq from the callback side into the 0-based index that
        // buildConditionEntryEntity expects.
        buildConditionEntryEntity(view,model,returnData,entrySeq-1);
    }

    /**
     * 条件集选择变动后，重新带出条件集中的条件清单
     * @param view
     * @param model
     * @param valueSettingId
     * @param entrySeq 从0开始
     */
    public static void buildConditionEntryEntity(IFormView view, IDataModel model, Object valueSettingId, int entrySeq){
        // The callback's return data is converted to a Long id; a null or 0 result counts as "no
        // set chosen".
        Long newValId = ObjectConverterFactory.getLong(valueSettingId);
        model.setValue(FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_ID_S[entrySeq], newValId);
        String entityCondition = FahEventDispatchSchemeConstant.KEY_ENTITY_CONDITION_S[entrySeq];
        // The old condition rows are deleted before the id check, so clearing the selection also
        // empties the displayed condition list.
        model.deleteEntryData(entityCondition);

        if(null == newValId || 0 == newValId){
            return;
        }
        // LinkedHashMap keeps nodes in the order of their first row, and because rows arrive
        // sorted by seq, nodes display in set order.
        Map<String, List<FahConditionEntryDto>> valSettingMap = new LinkedHashMap<>(8);
        Set<Long> valSettingIdSet = new HashSet<>(8);
        //查询条件集，按条件集顺序
        try (DataSet rows = QueryServiceHelper.queryDataSet(
                "kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeOpUtil.queryValConditionSet",
                "fah_condition_setting",
                "entryentity.seq seq,entryentity.node node,entryentity.nextnode nextnode," +
                        "entryentity.operator operator,entryentity.entrytype entrytype," +
                        "entryentity.valuesetting valuesetting,entryentity.field field,entryentity.value value," +
                        "entryentity.oprvaluetype oprvaluetype",
                new QFilter("id", QCP.equals,newValId).toArray(),
                "entryentity.seq")) {
            // Each query row is one entry line of the condition set; the result is ordered by
            // entryentity.seq and filtered to the single set id.
            for (Row row : rows) {
                FahConditionEntryDto fahConditionEntry = FahConditionEntryDto.fromRow(row);
                // Rows are grouped per node, and within a node they keep their seq order;
                // createRow relies on this order when it numbers them.
                valSettingMap.computeIfAbsent(fahConditionEntry.getNode(), k -> new ArrayList<>()).add(fahConditionEntry);
                // Only positive value-setting ids are collected for the lookup; -1 means "do not
                // generate an event" and is rendered without a query.
                if(null != fahConditionEntry.getValueSetting() && fahConditionEntry.getValueSetting() > 0){
                    valSettingIdSet.add(fahConditionEntry.getValueSetting());
                }
            }
        }
        // All referenced rule groups are fetched in one load, so rendering needs no per-row query.
        Map<Long, EventGenRuleGrp> ruleGrpMap = queryEventGenRuleGrp(valSettingIdSet);
        //拼接值插入单据条件清单中
        if (!valSettingMap.isEmpty()) {
            setConditionEntryEntity(view, model, entrySeq, valSettingMap, ruleGrpMap,entityCondition);
        }
    }

    /**
     * 设置单据条件清单字段值
     * @param view
     * @param model
     * @param entrySeq
     * @param valSettingMap
     * @param ruleGrpMap
     * @param entityCondition
     */
    private static void setConditionEntryEntity(IFormView view, IDataModel model, int entrySeq,
                                                Map<String, List<FahConditionEntryDto>> valSettingMap,
                                                Map<Long, EventGenRuleGrp> ruleGrpMap, String entityCondition) {
        // Field keys for the node column and the rule-info column are picked per area by the
        // 0-based index.
        String keyNode = FahEventDispatchSchemeConstant.KEY_NODE_S[entrySeq];
        String keyRuleInfo = FahEventDispatchSchemeConstant.KEY_RULEINFO_S[entrySeq];
        // The group's number is the source bill number that field numbers are resolved against, so
        // without a group nothing is rendered and the list stays empty.
        DynamicObject group = (DynamicObject) model.getValue("group"); //校验通用区域
        if(null == group){//通用区域未填充受影响的单据类型
            return;
        }
        String sourceBill = group.getString("number");
        //拼装数据
        Map<String, String> data = new LinkedHashMap<>(valSettingMap.size());
        for(Map.Entry<String, List<FahConditionEntryDto>> entry : valSettingMap.entrySet()){
            // Rows with an empty node cannot be keyed into a list row and are skipped.
            if (StringUtils.isEmpty(entry.getKey())) {
                continue;
            }
            createRow(ruleGrpMap, entry, sourceBill, data);
        }
        //创建单据清单行
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // One condition-list row is created per node, with the node in the node column and the
            // sentence in the rule-info column.
            int rowIndex = model.createNewEntryRow(entityCondition);
            model.setValue(keyNode, entry.getKey(), rowIndex);
            model.setValue(keyRuleInfo, entry.getValue(), rowIndex);
        }
        //刷新视图
        view.updateView(entityCondition);
    }

    private static void createRow(Map<Long, EventGenRuleGrp> ruleGrpMap,
                                  Map.Entry<String, List<FahConditionEntryDto>> entry, String sourceBill,
                                  Map<String, String> data) {
        // Builds one sentence per node: an optional field header, then numbered clauses, each made
        // of a condition part and an outcome part.
        StringBuilder msg = new StringBuilder();
        List<FahConditionEntryDto> rows = entry.getValue();
        int seq = 1;
        // The header uses the first non-empty field among the node's rows; if none exists or no
        // full name is found, the header is omitted.
        String field = rows.stream().map(FahConditionEntryDto::getField).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
        String fieldName = FahConditionSettingUtil.findFullNameByNumber(field, sourceBill);
        if(StringUtils.isNotEmpty(fieldName)){
            msg.append(String.format(getMsgStart(), fieldName));
        }
        for(FahConditionEntryDto row : rows){
            String entryType = row.getEntryType();//条件类型
            String value = row.getValue();
            // A row with a next node sends evaluation to another node, so its outcome is a jump
            // instead of an event.
            boolean jumpToNextNode = StringUtils.isNotEmpty(row.getNextNode());
            msg.append(seq).append(".");
            setConditionMsg(row, entryType, value, sourceBill, msg);
            setValueSettingMsg(ruleGrpMap, row, jumpToNextNode, msg);
            msg.append("; ");
            seq ++;
            // Rendering stops after the first jump row, so later rows of the same node never
            // appear in the sentence.
            if(jumpToNextNode){
                break;
            }
        }
        // Removes the semicolon of the final "; " separator, e.g. "1.A; 2.B; " becomes "1.A; 2.B "
        // with the trailing space kept.
        int lastIndex = msg.lastIndexOf("; ");
        if(lastIndex > 0){
            msg.deleteCharAt(lastIndex);
        }
        // A node whose rows produced no text gets no entry in data, and therefore no list row.
        if(msg.length() > 0){
            data.put(entry.getKey(), msg.toString());
        }
    }

    private static void setConditionMsg(FahConditionEntryDto row, String entryType, String value, String sourceBill, StringBuilder msg) {
        // Entry type "0" is a condition clause and "1" is the else branch; any other type adds no
        // condition text.
        if("0".equals(entryType)) { //条件
            String conditionDesc = null;
            ConditionOperatorCodeEnum operatorCodeEnum = null;
            if (StringUtils.isNotEmpty(row.getOperator())) {
                // The operator is stored as a numeric string and mapped to the enum by its integer
                // key; an unknown key leaves the condition text empty.
                operatorCodeEnum = ConditionOperatorCodeEnum.findByKey(ObjectConverterFactory.getInteger(row.getOperator()));
                if(null != operatorCodeEnum) {
                    switch (operatorCodeEnum) {
                        // Field-to-field comparisons keep another field's number in value, and
                        // that number is shown by its full name on the source bill.
                        case FieldEqual:
                        case FieldNotEqual:
                            if(StringUtils.isNotEmpty(value)){
                                conditionDesc = String.format(getCondition(), operatorCodeEnum.getName(),
                                        FahConditionSettingUtil.findFullNameByNumber(value, sourceBill));
                            }
                            break;
                        // Constant comparisons keep a ConstantValue as JSON in value, which is
                        // deserialized to build its readable description.
                        case Equal:
                        case Not_Equal:
                            if(StringUtils.isNotEmpty(value)){
                                ConstantValue constantValue = (ConstantValue) SerializationUtils.fromJsonString(value, ConstantValue.class);
                                if(null != constantValue){
                                    conditionDesc = String.format(getCondition(), operatorCodeEnum.getName(),
                                            ConstantValueUtil.getDescription(constantValue));
                                }
                            }
                            break;
                        // In and Not_In use their own templates without the operator name,
                        // wrapping the constant description in parentheses.
                        case In:
                            if(StringUtils.isNotEmpty(value)){
                                ConstantValue constantValue = (ConstantValue) SerializationUtils.fromJsonString(value, ConstantValue.class);
                                if(null != constantValue){
                                    conditionDesc = String.format(getConditionIn(), ConstantValueUtil.getDescription(constantValue));
                                }
                            }
                            break;
                        case Not_In:
                            if(StringUtils.isNotEmpty(value)){
                                ConstantValue constantValue = (ConstantValue) SerializationUtils.fromJsonString(value, ConstantValue.class);
                                if(null != constantValue){
                                    conditionDesc = String.format(getConditionNotIn(), ConstantValueUtil.getDescription(constantValue));
                                }
                            }
                            break;
                        // Null checks have no operand, so the operator's name alone is the
                        // condition text.
                        case IsNUll:
                        case IsNotNUll:
                            conditionDesc = operatorCodeEnum.getName();
                            break;
                    }
                }
            }
            // Any operator not handled above, or a missing operand, leaves conditionDesc null, and
            // an empty string is appended instead.
            msg.append(null != conditionDesc ? conditionDesc : "");
        }else if("1".equals(entryType)){ //否则
            // The else template has no placeholders; String.format only returns the localized
            // text.
            msg.append(String.format(getConditionElse()));
        }
    }

    private static void setValueSettingMsg(Map<Long, EventGenRuleGrp> ruleGrpMap, FahConditionEntryDto row, boolean jumpToNextNode, StringBuilder msg) {
        // A jump clause always shows the target node and never a value setting, even if the row
        // also holds one.
        if(jumpToNextNode){ //跳转至节点（%1$s）
            msg.append(String.format(getMsgEnd2(), row.getNextNode()));
        }else { //生成事件（%1$s）
            String valueSettingDesc = null;
            // A null value setting adds no outcome text; only -1 and positive ids are rendered,
            // while 0 and other negatives add nothing.
            Long valId = ObjectConverterFactory.getLong(row.getValueSetting());
            if(null!=valId){
                if(valId == -1){ //不生成事件
                    valueSettingDesc = ResManager.loadKDString("不生成事件",
                            "FahConditionSettingPlugin_29", "fi-ai-formplugin");
                    msg.append(valueSettingDesc);
                } else if(valId > 0){
                    // The label comes from the rule group loaded in queryEventGenRuleGrp, matched
                    // by id.
                    EventGenRuleGrp ruleGrp = ruleGrpMap.get(valId);
                    if(null != ruleGrp){
                        valueSettingDesc = EventDispatchSchemeUtils.getFullName(ruleGrp);
                    }
                    msg.append(String.format(getMsgEnd1(), valueSettingDesc));
                }
            }
        }
    }

    //国际化获取
    private static String getMsgEnd2() {
        // The %1$s placeholder receives the next-node value of the row.
        return ResManager.loadKDString("跳转至节点（%1$s）", "FahDispSchemeWithConditionSetUtils_1", "fi-ai-business");
    }
    private static String getMsgEnd1() {
        return ResManager.loadKDString("生成事件（%1$s）", "FahDispSchemeWithConditionSetUtils_2", "fi-ai-business");
    }
    private static String getConditionElse() {
        return ResManager.loadKDString("否则", "FahDispSchemeWithConditionSetUtils_3", "fi-ai-business");
    }

    private static String getConditionNotIn() {
        return ResManager.loadKDString("不在（%1$s）中时，", "FahDispSchemeWithConditionSetUtils_4", "fi-ai-business");
    }
    private static String getConditionIn() {
        return ResManager.loadKDString("在（%1$s）中时，", "FahDispSchemeWithConditionSetUtils_5", "fi-ai-business");
    }
    private static String getCondition() {
        // The first placeholder takes the operator name and the second takes the operand
        // description, e.g. "X（Y）时，".
        return ResManager.loadKDString("%1$s（%2$s）时，", "FahDispSchemeWithConditionSetUtils_6", "fi-ai-business");
    }
    private static String getMsgStart() {
        // The placeholder takes the field's full name and opens every node sentence that has a
        // field.
        return ResManager.loadKDString("当字段【%1$s】的值：", "FahDispSchemeWithConditionSetUtils_7", "fi-ai-business");
    }

    /**
     * 变动设置方式后，调整控件显示
     * @param view
     * @param newValue
     * @param index 从0开始
     */
    public static void changeBySetType(IFormView view, Object newValue,int index) {
        // Switches one area between condition-set mode and custom field mode, clears both entries
        // and rebuilds the hidden zone JSON for the new mode.
        IDataModel model = view.getModel();
        // Set type "2" selects a condition set; every other value is treated as custom mode.
        boolean isCondition = "2".equals(newValue);
        setVisibleBySetType(view, index, isCondition);
        if(isCondition){ //条件集
            // The +1 gives this helper the 1-based area number.
            FahEventDispatchSchemeOpUtil.resetFieldSettingData(view, model, view.getPageCache(),index + 1);
        } else { //自定义
            // Leaving condition-set mode zeroes the selected set id, and passing 0L drops this
            // area's cached choice for the current build org.
            model.setValue(FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_ID_S[index],0L);
            clearEntryConditionDataById(view,index,0L);
        }
        // The deletes and value changes up to endInit are made between beginInit and endInit.
        model.beginInit();
        //清空数据
        model.deleteEntryData(FahEventDispatchSchemeConstant.KEY_ENTITY_CONDITION_S[index]);
        model.deleteEntryData(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[index]);
        //将字段清单当前单元格值修改成默认显示的提示文本
        model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S[index], ResManager.loadKDString("请输入",
                "FahEventDispatchSchemeInitUtil_2", "fi-ai-formplugin"));
        //修改隐藏列字段的值
        DispatchZoneInfo zoneInfo;
        // An existing zone JSON is reused so its stored index is kept; otherwise a new zone info
        // is created and tagged with this 0-based index.
        String fldVal = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[index]);
        if(StringUtils.isNotEmpty(fldVal)){
            zoneInfo = (DispatchZoneInfo) FahSerializeHelper.fromJsonString(fldVal, DispatchZoneInfo.class);
        } else {
            zoneInfo = new DispatchZoneInfo();
            zoneInfo.setIndex(String.valueOf(index));
        }
        // Bill area fields are named with a 1-based suffix, so index 0 reads "billarea1".
        String zone = (String) model.getValue("billarea" + (index + 1));
        zoneInfo.setZone(zone);
        // Field settings are reset to an empty list and the zone is disabled, so the zone starts
        // blank in its new mode.
        zoneInfo.setFieldSettings(new ArrayList<>(4));
        zoneInfo.setType((String) newValue);
        zoneInfo.setEnable(false);
        model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[index],
                FahSerializeHelper.toJsonString(zoneInfo));
        // The rebuilt zone info is passed on after being stored in the hidden field, so both hold
        // the same state.
        FahEventDispatchSchemeOpUtil.updateFieldSetting(model,zoneInfo);
        model.endInit();
    }

    /**
     * 根据选择的条件集，判断控件的显示与隐藏
     * @param view
     * @param index
     * @param isCondition
     */
    public static void setVisibleBySetType(IFormView view, int index, boolean isCondition) {
        // The two control groups are mutually exclusive: set-management buttons and the condition
        // list for set mode, and the field cell, row buttons and field entry for custom mode.
        if(isCondition){ //条件集
            view.setVisible(Boolean.TRUE,
                    FahEventDispatchSchemeConstant.BTN_DEL_REF_S[index],
                    FahEventDispatchSchemeConstant.BTN_EDIT_S[index],
                    FahEventDispatchSchemeConstant.BTN_REFORCOPY_S[index],
                    FahEventDispatchSchemeConstant.BTN_NEW_S[index],
                    FahEventDispatchSchemeConstant.KEY_ENTITY_CONDITION_S[index]);
            view.setVisible(Boolean.FALSE,
                    FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S[index],
                    FahEventDispatchSchemeConstant.BTN_ADD_ROW_S[index],
                    FahEventDispatchSchemeConstant.BTN_DELETE_ROW_S[index],
                    FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[index]);
        } else {
            view.setVisible(Boolean.FALSE,
                    FahEventDispatchSchemeConstant.BTN_DEL_REF_S[index],
                    FahEventDispatchSchemeConstant.BTN_EDIT_S[index],
                    FahEventDispatchSchemeConstant.BTN_REFORCOPY_S[index],
                    FahEventDispatchSchemeConstant.BTN_NEW_S[index],
                    FahEventDispatchSchemeConstant.KEY_ENTITY_CONDITION_S[index]);
            view.setVisible(Boolean.TRUE,
                    FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S[index],
                    FahEventDispatchSchemeConstant.BTN_ADD_ROW_S[index],
                    FahEventDispatchSchemeConstant.BTN_DELETE_ROW_S[index],
                    FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[index]);
        }
    }

    //查询事件分单规则序列
    public static Map<Long, EventGenRuleGrp> queryEventGenRuleGrp(Set<Long> ids){
        // Loads the dispatch rule-group records for the given ids, with their number, dispatch id
        // and event-generation rules.
        DynamicObject[] dispatchEntry = BusinessDataServiceHelper.load("fah_evt_disp_en",
                "id,number,dispatchid,entryentity.evtgenrule",
                new QFilter[]{new QFilter("id", "in", ids)}, null);
        // With no records found an immutable empty map is returned, and callers here only read
        // from it.
        if(dispatchEntry == null || dispatchEntry.length == 0){
            return Collections.emptyMap();
        }
        // Keyed by the id of the converted rule group; rows sharing an id would overwrite each
        // other.
        Map<Long, EventGenRuleGrp> result = new HashMap<>(8);
        for(DynamicObject d : dispatchEntry){
            EventGenRuleGrp entry = EventGenRuleGrp.fromDynamicObject(d,false);
            result.put(entry.getId(), entry);
        }
        return result;
    }

    //初始化条件清单页面缓存
    public static void initEntryConditionDataCache(IPageCache pageCache, Long dispatchId){
        //初始化组织+值区域与生成事件选择关系
        Map<Long, Map<String, Long>> data = new HashMap<>(4);
        // A null or 0 dispatch id skips the query, and an empty map is still written, which
        // replaces any earlier cache.
        if(null!=dispatchId && dispatchId != 0L){
            DynamicObjectCollection objects = QueryServiceHelper.query("fah_evt_disp_rule_cond", "id,dispatchid,orgid,valuezone,valuesettingid",
                    new QFilter("dispatchid",QCP.equals,dispatchId).toArray());
            if(!objects.isEmpty()){
                for(DynamicObject row : objects){
                    // Builds org to value zone to value setting id; if two rows share an org and
                    // zone, the later row wins.
                    data.computeIfAbsent(row.getLong("orgid"),t->new HashMap<>(10))
                            .put(row.getString("valuezone"), row.getLong("valuesettingid"));
                }
            }
        }
        // Base64 serialization stores the nested map as a single string page-cache value.
        pageCache.put("entry_condition_data", SerializationUtils.serializeToBase64(data));
    }

    //清空对应条件清单事件数据
    public static void clearEntryConditionDataById(IFormView view,int entrySeq2, Object newValue){
        // The cache is keyed by the current build org and this area's bill area, read with a
        // 0-based index.
        Long buildOrgId = FahEventDispatchSchemeDataUtil.getBuildOrgId(view.getModel(), view.getPageCache());
        String area = (String) view.getModel().getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq2]);
        // A newValue of 0 or null removes the area's entry; any other value records it as the
        // chosen set.
        cacheEntryConditionData(view.getPageCache(), buildOrgId, area, ObjectConverterFactory.getLong(newValue));
    }

    //根据组织缓存生成事件选择数据
    public static void cacheEntryConditionData(IPageCache pageCache, Long orgId, String valueZone, Long valId){
        //初始化组织+值区域与生成事件选择关系
        String cache = pageCache.get("entry_condition_data");
        Map<Long, Map<String, Long>> data;
        // A missing cache starts an empty map, so this method works whether or not
        // initEntryConditionDataCache has run.
        if(StringUtils.isNotEmpty(cache)){
            data = (Map<Long, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(cache);
        } else {
            data = new HashMap<>(4);
        }
        //更新组织+值区域与生成事件选择关系
        Map<String, Long> entryData = data.computeIfAbsent(orgId, t -> new HashMap<>(10));
        // Null and 0 both mean "no choice" and remove the zone instead of storing 0.
        if(null == valId || 0L == valId){
            entryData.remove(valueZone);
        }else {
            entryData.put(valueZone, valId);
        }
        pageCache.put("entry_condition_data", SerializationUtils.serializeToBase64(data));
    }

    /**
     * 根据组织+值区域获取生成事件缓存值
     * @param pageCache
     * @param orgId
     * @param valueZone
     * @return
     */
    public static Long getValueSettingId(IPageCache pageCache, Long orgId, String valueZone){
        // The org map returned is never null, so an org or zone that is not cached gives a null
        // result, not 0.
        Map<String, Long> entryData = getValueSettingIdByOrgId(pageCache, orgId);
        return null != entryData ? entryData.get(valueZone) : Long.valueOf(0L);
    }

    /**
     * 重置生成事件选择
     * @param view
     * @param orgId
     */
    public static void resetValueSettingData(IFormView view, Long orgId, boolean clearDataCache) {
        IDataModel model = view.getModel();
        model.beginInit();
        // Every area's selected set id is zeroed in one pass, inside beginInit and endInit.
        for(String valueSettingIdKey : FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_ID_S){
            model.setValue(valueSettingIdKey,0L);
        }
        model.endInit();
        // 重置了所有条件集，这里对应组织的条件数据为全空值
        if(clearDataCache){
            // When requested, the whole org is removed from the cache, matching the now-empty
            // selections.
            clearDataCacheByOrgId(view.getPageCache(), orgId);
        }
    }

    /**
     * Drops all zone choices of one org; with no cache yet, nothing is written.
     */
    private static void clearDataCacheByOrgId(IPageCache pageCache, Long orgId) {
        String cache = pageCache.get("entry_condition_data");
        if(StringUtils.isNotEmpty(cache)){
            Map<Long, Map<String, Long>> data = (Map<Long, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(cache);
            // Removing an org id that is not in the map leaves the map unchanged, and the map is
            // still written back.
            data.remove(orgId);
            pageCache.put("entry_condition_data", SerializationUtils.serializeToBase64(data));
        }
    }

    /**
     * 根据组织ID从缓存中获取生成事件选择关系
     * @param pageCache
     * @param orgId
     * @return
     */
    private static Map<String, Long> getValueSettingIdByOrgId(IPageCache pageCache, Long orgId) {
        //初始化组织+值区域与生成事件选择关系
        String cache = pageCache.get("entry_condition_data");
        Map<Long, Map<String, Long>> data;
        if(StringUtils.isNotEmpty(cache)){
            data = (Map<Long, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(cache);
        } else {
            data = new HashMap<>(4);
            // A read with no cache stores an empty map, so after this call the cache key always
            // exists.
            pageCache.put("entry_condition_data", SerializationUtils.serializeToBase64(data));
        }
        Map<String, Long> entryData = data.get(orgId);
        // An absent org yields an immutable empty map, so callers can call get without a null
        // check but must not write into it.
        return null == entryData ? Collections.emptyMap() : entryData;
    }
}
