/*
 * Lets a user set how each common assist dimension of an accounting purpose gets its value, then
 * hands the combined settings back to the form that opened this one. On new data, the opener's
 * parameters are copied into header fields and one entry row is built per common assist item of
 * the purpose's account books. Rows are pre-filled from an optional Base64-serialized
 * SOURCE_MODEL, matched by assist group id. Clicking a row's display field opens a dynamic
 * extract-field form, whose result comes back through closedCallBack under the same action id. OK
 * checks required rows, merges every row's serialized setting into one object, returns it to the
 * parent and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.v2.fah.constant.enums.ComAssistValueTypeEnum;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.DynFieldValueSetUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description 会计用途 - 公共维度设置form panel, 可再次设置公共维度
 **/
public class FahComAssistSetPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";

    private static final String ACCT_PURPOSE = "acctpurpose";
    /**
     * Display and data form a pair per row: the display holds readable text and the data holds the
     * Base64-serialized setting; validateAndReturn only looks at the data, and propertyChanged
     * empties it when the display is blanked.
     */
    private static final String COMASSIST_CFG_DISPLAY = "comassistcfgdisplay";
    private static final String COMASSIST_CFG_DATA = "comassistcfgdata";
    private static final String ENTRYENTITY = "entryentity";
    private static final String COMMON_ASSIST = "comassist";
    private static final String COM_ASSIST_REQUIRED = "comassistrequired";
    private static final String VALUE_TYPE = "valuetype";
    private static final String VALUE_SOURCE = "valuesource";
    private static final String ASS_VALUE_SOURCE = "assvaluesource";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The display field is registered as clickable so that click opens the configuration form
        // for the row.
        this.addClickListeners(new String[]{KEY_BTNOK, KEY_BTNCANCEL, COMASSIST_CFG_DISPLAY});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 基础数据集，源单id，source
        Long sourcePageId = (Long) this.getView().getFormShowParameter().getCustomParam("sourcePageId");
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
        Long acctPurposeId = (Long) this.getView().getFormShowParameter().getCustomParam("acctpurposeid");
        this.getModel().setValue("sourcepageid", sourcePageId);
        this.getModel().setValue("sourcebill", sourceBill);
        this.getModel().setValue("entrynumber", entryNumber);
        this.initEntries(acctPurposeId);
    }

    /**
     * 初始化分录
     *
     * @param acctPurposeId 会计用途id
     */
    public void initEntries(Long acctPurposeId) {
        // A null or zero id returns before the entry is cleared, so rows already shown stay as
        // they are, including when the purpose field is emptied.
        if (null == acctPurposeId || 0 == acctPurposeId) {
            return;
        }
        // 会计用途
        DynamicObject acctPurposeDO = BusinessDataServiceHelper.loadSingleFromCache("fah_evt_accountpurpose", " entryentity.accountbook_id", new QFilter("id", "=", acctPurposeId).toArray());
        this.getModel().setValue(ACCT_PURPOSE, acctPurposeDO);
        // 账簿
        Set<Long> accountBookIds = new HashSet<>(8);
        for (DynamicObject entry : acctPurposeDO.getDynamicObjectCollection(ENTRYENTITY)) {
            accountBookIds.add(entry.getLong("accountbook_id"));
        }
        // 公共辅助项
        Map<Long, CommonAssistItem> commonAssistItemMap = AiCommonFieldUtils.getBatchComAssistMap(accountBookIds);
        // Returning here also happens before the entry is cleared, so existing rows survive when
        // no book has common assist items.
        if (commonAssistItemMap.isEmpty()) {
            return;
        }
        // 默认维度配置
        String sourceModel = (String) this.getView().getFormShowParameter().getCustomParam("SOURCE_MODEL");
        Map<Long, DynamicExtractFieldValueSet> fieldValueSetMap = new HashMap<>(8);
        boolean isMultiBranch = false;
        Long branchId = 0L;
        if (!StringUtils.isBlank(sourceModel)) {
            DynamicExtractFieldValueSetData fieldValueSetData = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(sourceModel);
            List<DynamicExtractFieldValueSet> fieldValueSetList = fieldValueSetData.getFieldValueSetList();
            if (null != fieldValueSetList) {
                // Branch id and multi-branch flag are taken only when a list exists; otherwise
                // they stay 0 and false.
                branchId = fieldValueSetData.getBranchId();
                isMultiBranch = fieldValueSetData.isMultiBranch();
                for (DynamicExtractFieldValueSet fieldValueSet : fieldValueSetList) {
                    fieldValueSetMap.put(fieldValueSet.getComAssistGrpId(), fieldValueSet);
                }
            }
        }

        // 清空分录
        this.getModel().deleteEntryData(ENTRYENTITY);
        // 根据公共辅助项id批量获取公共辅助项档案
        Map<Long, DynamicObject> commonAssistDOMap = AiCommonFieldUtils.getCommonAssistDym(commonAssistItemMap.keySet());

        for (Map.Entry<Long, CommonAssistItem> entry : commonAssistItemMap.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
            CommonAssistItem commonAssistItem = entry.getValue();
            this.getModel().setValue(COMMON_ASSIST, commonAssistDOMap.get(entry.getKey()), rowIndex);
            this.getModel().setValue(COM_ASSIST_REQUIRED, commonAssistItem.isIsrequire(), rowIndex);
            this.getModel().setValue(VALUE_TYPE, commonAssistItem.getValuesourcetype(), rowIndex);
            // For the base-property type, the value source is stored as given, as a base data
            // type. For any other type, it is treated as a numeric assist group id in string form.
            // A non-numeric string there throws NumberFormatException.
            if (ComAssistValueTypeEnum.BaseProp == ComAssistValueTypeEnum.of(commonAssistItem.getValuesourcetype())) {
                this.getModel().setValue(VALUE_SOURCE, commonAssistItem.getValuesource(), rowIndex);
            } else {
                this.getModel().setValue(ASS_VALUE_SOURCE, Long.parseLong((String) commonAssistItem.getValuesource()), rowIndex);
            }
            // 默认值
            DynamicExtractFieldValueSet comAssistCfg = fieldValueSetMap.get(entry.getKey());
            if (null != comAssistCfg) {
                DynamicExtractFieldValueSetData comAssistCfgData = new DynamicExtractFieldValueSetData();
                comAssistCfgData.setBranchId(branchId);
                comAssistCfgData.setMultiBranch(isMultiBranch);
                comAssistCfgData.setFieldValueSetList(Collections.singletonList(comAssistCfg));
                // 字段描述
                String billType = (String) this.getView().getFormShowParameter().getCustomParam("billType");
                String dynParamStr = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
                // The readable text is built from the single value set plus the opener's bill type
                // and dyn_param, with reference fields resolved by id.
                String comAssistCfgDisplay = DynFieldValueSetUtil.buildDynFldDesc(comAssistCfg, billType, dynParamStr, FahReferenceFieldDao::queryReferenceFieldById);
                this.getModel().setValue(COMASSIST_CFG_DISPLAY, comAssistCfgDisplay, rowIndex);
                this.getModel().setValue(COMASSIST_CFG_DATA, SerializationUtils.serializeToBase64(comAssistCfgData), rowIndex);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        // Only the first change in the set is looked at, and its row index is used for the data
        // field.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Blanking the display also clears the stored setting, so validateAndReturn treats the row
        // as unconfigured; a required row then blocks OK.
        if (COMASSIST_CFG_DISPLAY.equals(prop.getName()) && StringUtils.isBlank((Object) changeData.getNewValue())) {
            this.getModel().setValue(COMASSIST_CFG_DATA, "", rowIndex);
        } else if (ACCT_PURPOSE.equals(prop.getName())) {
            DynamicObject newAcctPurpose = (DynamicObject) changeData.getNewValue();
            // A cleared purpose gives a null id, which initEntries ignores.
            Long newAcctPurposeId = newAcctPurpose == null ? null : newAcctPurpose.getLong("id");
            this.initEntries(newAcctPurposeId);// 重新加载
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (null == event) {
            return;
        }
        String actionId = event.getActionId();

        // The action id matches the one passed to showDynamicExtractFieldForm. dynFldDesc carries
        // the text and dynFldVal the Base64 setting. No row index is given, so the values go to
        // whichever row the entry model treats as current.
        if (COMASSIST_CFG_DISPLAY.equals(actionId)) {
            Map<String, Object> returnDataMapping = (Map<String, Object>) event.getReturnData();
            if (null != returnDataMapping) {
                this.getModel().setValue(COMASSIST_CFG_DISPLAY, returnDataMapping.get("dynFldDesc"));
                this.getModel().setValue(COMASSIST_CFG_DATA, returnDataMapping.get("dynFldVal"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case COMASSIST_CFG_DISPLAY:
                this.showDynExtFieldForm();
                break;
            case KEY_BTNCANCEL:
                this.getView().close();
                break;
            case KEY_BTNOK:
                this.validateAndReturn();
                break;
            default:
                break;
        }
    }

    /**
     * 校验并返回数据
     */
    private void validateAndReturn() {
        // A required row without data stops the whole return with a tip and leaves the form open.
        // An optional row without data is skipped. For example, with a configured required row and
        // an empty optional row, the result holds one value set.
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);

        DynamicExtractFieldValueSetData returnData = new DynamicExtractFieldValueSetData();
        returnData.setAsstAct(false);
        List<DynamicExtractFieldValueSet> totalValueSet = new ArrayList<>(entity.size());
        for (DynamicObject row : entity) {
            // 公共辅助项配置值
            String comAssistCfgData = row.getString(COMASSIST_CFG_DATA);
            // 公共辅助项
            DynamicObject comAssist = (DynamicObject) row.get(COMMON_ASSIST);
            // 公共辅助项是否必录
            boolean comAssistRequired = row.getBoolean(COM_ASSIST_REQUIRED);
            String valueType = row.getString(VALUE_TYPE);
            String valueSource_BaseDataType = row.getString("valuesource_id");
            Long assValueSource_GroupTypeId = row.getLong("assvaluesource_id");
            if (comAssistRequired && StringUtils.isEmpty(comAssistCfgData)) {
                String comAssistName = comAssist.getString("name");
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”公共维度未配置，请检查。", "FahComAssistSetPlugin_1", "fi-ai-formplugin", new Object[]{comAssistName}));
                return;
            }
            if (StringUtils.isEmpty(comAssistCfgData)) {
                continue;
            }
            // Each value set is stamped with the row's assist group id and a group sequence of -1.
            // For base-property rows it gets the row's base data type; other rows get the
            // assistant data entity type. It also gets the row's assist group id.
            DynamicExtractFieldValueSetData data = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(comAssistCfgData);

            List<DynamicExtractFieldValueSet> valueSetList = data.getFieldValueSetList();
            if (null != valueSetList) {
                for (DynamicExtractFieldValueSet valueSet : valueSetList) {
                    valueSet.setComAssistGrpId(comAssist.getLong("id"));
                    valueSet.setGroupSeq(-1);
                    valueSet.setBaseProp(ComAssistValueTypeEnum.BaseProp == ComAssistValueTypeEnum.of(valueType) ? valueSource_BaseDataType : "bos_assistantdata_detail");
                    valueSet.setAssistProp(assValueSource_GroupTypeId);
                    totalValueSet.add(valueSet);
                }
            }
        }
        // The branch id stays at its default when no row produced a value set.
        if (!totalValueSet.isEmpty()) {
            // use the first value set's id as branch id
            returnData.setBranchId(totalValueSet.get(0).getId());
        }
        returnData.setFieldValueSetList(totalValueSet);

        Map<String, Object> result = new HashMap<>(2);
        result.put("dynFldVal", SerializationUtils.serializeToBase64(returnData));
        // The description is a fixed localized "set" label rather than a per-row summary.
        result.put("dynFldDesc", ResManager.loadKDString("已设置", "FahComAssistSetPlugin_0", "fi-ai-formplugin", new Object[0]));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 展示公共辅助项配置动态属性表单
     */
    private void showDynExtFieldForm() {
        // Everything here is read from the entry's current row, the one whose display field was
        // clicked.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String comAssistCfgData = (String) this.getModel().getValue(COMASSIST_CFG_DATA, index);
        DynamicExtractFieldValueSetData model = null;
        if (StringUtils.isNotBlank(comAssistCfgData)) {
            model = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(comAssistCfgData);
            // The current display text becomes the first value set's show name, so the dialog
            // opens with the row's existing description.
            if (null != model && !model.getFieldValueSetList().isEmpty()) {
                model.getFieldValueSetList().get(0).setShowName((String) this.getModel().getValue(COMASSIST_CFG_DISPLAY));
            }
        }
        // 基础数据集，源单id，source
        Long sourcePageId = this.getModel().getDataEntity().getLong("sourcepageid");
        String sourceBill = this.getModel().getDataEntity().getString("sourcebill");
        String entryNumber = this.getModel().getDataEntity().getString("entrynumber");
        String valueType = (String) this.getModel().getValue(VALUE_TYPE, index);
        String valueSource = (String) this.getModel().getValue(VALUE_SOURCE + "_id", index);
        Long assValueSource = (Long) this.getModel().getValue(ASS_VALUE_SOURCE + "_id", index);
        // The tree parameter goes into this view's own show parameters as JSON under "param".
        DVFPropWinInputParam param = ExtractFieldUtils.buildTreeParamOfComAssist("fah_comassist_set", "comassistcfgdisplay", valueType, valueSource, assValueSource, sourceBill, entryNumber);
        this.getView().getFormShowParameter().setCustomParam("param", JSON.toJSONString(param));
        // 处理参数转换
        String dynParamStr = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
        // dyn_param is parsed from JSON, or started empty when absent. Because the map is written
        // back into this view's parameters, keys set for one row remain for later clicks. A
        // base-property row overwrites only the base data type key, leaving any earlier assist
        // group key.
        Map<String, String> dynParam = null == dynParamStr ? new HashMap<>(2) : SerializationUtils.fromJsonString(dynParamStr, Map.class);
        if (ComAssistValueTypeEnum.BaseProp == ComAssistValueTypeEnum.of(valueType)) {
            dynParam.put("COM_ASSIST_BASEDATA_TYPE", valueSource);
        } else {
            dynParam.put("COM_ASSIST_BASEDATA_TYPE", "bos_assistantdata_detail");
            dynParam.put("COM_ASSIST_ASSIST_GRP", assValueSource.toString());
        }
        this.getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(dynParam));
        // This plugin is passed as the callback owner with action id comassistcfgdisplay, so the
        // result arrives in closedCallBack. model is null when the row has no stored setting.
        EventRuleUtils.showDynamicExtractFieldForm(this.getView(), sourcePageId, this, "fah_comassist_set", "comassistcfgdisplay", sourceBill, entryNumber, model);
    }

}
