/*
 * Handles the account rule row editor after its sub-pages close: it writes the returned branch ids
 * and descriptions into the current row and passes new and replaced value-set configurations to
 * the caching helpers. When the account moves away from relation-type extraction,
 * checkAccountConfig builds a warning naming the row fields that use relation-carried values, and
 * clearRelationData removes those settings. Every field's configuration is found in the DTO's
 * dynFieldData map, keyed by the Long id stored in the row. The page cache links two steps:
 * closedCallBack_setAccount stores the previous account id and description, and clearRelationData
 * reads the id back, so the callback has to run first.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Form plugin registered for tree-node click, row click, F7 select and quick-add events.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * 科目切换时的关联关系校验
     */
    private String checkAccountConfig(Long newData, Long oldData, int currRow) {
        // A null return means no prompt is needed, so a row with no previous or no new account
        // never warns.
        if (newData == null || oldData == null) {
            return null;
        }
        FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
        Map<Long, DynamicExtractFieldValueSetData> valueSetData = acctRuleDto.getDynFieldData();
        // Both account ids are looked up in the shared dynFieldData map. If either has no
        // configuration, nothing is compared, and only the first value set of each decides its
        // extraction type.
        DynamicExtractFieldValueSetData valueSetData_new = valueSetData.get(newData);
        DynamicExtractFieldValueSetData valueSetData_old = valueSetData.get(oldData);
        if (valueSetData_new == null || valueSetData_old == null) {
            return null;
        }
        // 旧的为关联关系，且新的不是关联关系的情况下，判断哪些字段配置了，这些字段配置需要清空
        if (((DynamicExtractFieldValueSet) valueSetData_old.getFieldValueSetList().get(0)).getGetValueType() == ExtractTypeEnum.RELATION
                && ((DynamicExtractFieldValueSet) valueSetData_new.getFieldValueSetList().get(0)).getGetValueType() != ExtractTypeEnum.RELATION) {
            // Collects the localized names of row fields whose configuration contains a RELATION
            // value set, each followed by a comma. Example: quantity and unit price qualify,
            // giving "数量,单价,".
            StringBuilder sbd = new StringBuilder();
            boolean hasRelation = false;// 是否设置过关联关系字段
            // Each check reads the field's id from row currRow and tests it against the same map,
            // so all nine checks look at the same row.
            if (hasConfigRelation("lineextendfieldid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("lineextendfieldid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("comassistid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("comassistid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("quantityid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("quantityid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("measurementid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("measurementid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("unitpriceid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("unitpriceid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("biznumberid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("biznumberid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("expiredateid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("expiredateid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("cashflowitemid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("cashflowitemid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("cashflowsupitemid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("cashflowsupitemid"));
                sbd.append(",");
                hasRelation = true;
            }
            // No field relied on relation, so switching the account loses nothing and no warning
            // is built.
            if (hasRelation) {
                String message = ResManager.loadKDString("字段取值已配置为关联关系携带，切换后将清空取值。",
                        "FahAcctRuleEdit_21",
                        "fi-ai-formplugin", new Object[0]);
                // Removes the trailing comma and appends the notice. Example: "数量,单价," has 6
                // chars, substring(0,5) gives "数量,单价", and the message follows.
                return sbd.substring(0, sbd.length() - 1) + message;
            }
        }
        // A relation-to-relation or non-relation switch also ends here with null.
        return null;
    }

    /**
     * 是否配置过关联关系类型
     */
    protected boolean hasConfigRelation(String key, int currRow, Map<Long, DynamicExtractFieldValueSetData> valueSetData) {
        // A null value, or an id with no entry in the map, gives false. Otherwise any value set of
        // type RELATION counts, not just the first as in the account check.
        Object field = getView().getModel().getValue(key, currRow);
        if (field != null) {
            // The model value is converted to Long so it can serve as the map key.
            DynamicExtractFieldValueSetData fieldConfig = valueSetData.get(ObjectConverterFactory.getLong(field));
            if (fieldConfig == null) {
                return false;
            }
            return fieldConfig.getFieldValueSetList().stream().anyMatch(
                    data -> data.getGetValueType() == ExtractTypeEnum.RELATION
            );
        }
        return false;
    }

    /**
     * 获取字段的中文名称
     */
    private static Map<String, String> getMessageName() {
        // A new map is built and its strings loaded on every call. Its keys must match the field
        // keys used in checkAccountConfig, because a missing key makes HashMap.get return null and
        // StringBuilder appends the text "null".
        Map<String, String> result = new HashMap<>(9);
        result.put("lineextendfieldid", ResManager.loadKDString("扩展字段", "FahAcctRuleEdit_12",
                "fi-ai-formplugin", new Object[0]));
        result.put("comassistid", ResManager.loadKDString("公共维度", "FahAcctRuleEdit_13",
                "fi-ai-formplugin", new Object[0]));
        result.put("quantityid", ResManager.loadKDString("数量", "FahAcctRuleEdit_14",
                "fi-ai-formplugin", new Object[0]));
        result.put("measurementid", ResManager.loadKDString("计量单位", "FahAcctRuleEdit_15",
                "fi-ai-formplugin", new Object[0]));
        result.put("unitpriceid", ResManager.loadKDString("单价", "FahAcctRuleEdit_16",
                "fi-ai-formplugin", new Object[0]));
        result.put("biznumberid", ResManager.loadKDString("业务编号", "FahAcctRuleEdit_17",
                "fi-ai-formplugin", new Object[0]));
        result.put("expiredateid", ResManager.loadKDString("到期日", "FahAcctRuleEdit_18",
                "fi-ai-formplugin", new Object[0]));
        result.put("cashflowitemid", ResManager.loadKDString("现金流量", "FahAcctRuleEdit_19",
                "fi-ai-formplugin", new Object[0]));
        result.put("cashflowsupitemid", ResManager.loadKDString("补充资料", "FahAcctRuleEdit_20",
                "fi-ai-formplugin", new Object[0]));
        return result;
    }

    private Map<Integer, String> getParamMap() {
        // Maps the codes 2 and 6 to the localized "取消" and "是" labels.
        Map<Integer, String> hashMap = new HashMap<>(2);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin", new Object[0]));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin", new Object[0]));
        return hashMap;
    }

    /**
     * 当对应科目改变导致的关联关系数据全部清空；并记录相关字段的新缓存值
     *
     * @param currRow 当前行
     */
    protected void clearRelationData(int currRow) {
        // Ids collected in clearIds, together with the configurations kept in needDatas, are
        // passed to batchCacheData in a single call at the end.
        IDataModel model = this.getView().getModel();
        FahAcctRuleUniversalDTO acctRuleCfg = this.getAcctRuleDto();
        List<Long> clearIds = new ArrayList<>(8);
        //科目缓存值
        String accountIdCache = getPageCache().get("changerelationaccountid");
        // An empty cache entry, or one that converts to null, adds nothing.
        if (StringUtils.isNotEmpty(accountIdCache)) {
            Long accountId = ObjectConverterFactory.getLong(accountIdCache);
            if (null != accountId) {
                clearIds.add(accountId);
            }
        }
        List<DynamicExtractFieldValueSetData> needDatas = new ArrayList<>(8);
        Map<Long, DynamicExtractFieldValueSetData> valueSetDatas = acctRuleCfg.getDynFieldData();
        // The extension field and the common dimension keep their non-relation value sets and lose
        // only the RELATION ones. The other fields below are cleared completely.
        if (hasConfigRelation("lineextendfieldid", currRow, valueSetDatas)) {
            Object field = model.getValue("lineextendfieldid", currRow);
            DynamicExtractFieldValueSetData fieldConfig = valueSetDatas.get(ObjectConverterFactory.getLong(field));
            List<DynamicExtractFieldValueSet> newDataList = new ArrayList<>();
            // Example: value sets [RELATION, SOURCE_FIELD] leave [SOURCE_FIELD], and the config is
            // kept. [RELATION] alone leaves an empty list, and the row shows not-set with id 0.
            for (DynamicExtractFieldValueSet valueSet : fieldConfig.getFieldValueSetList()) {
                if (valueSet.getGetValueType() != ExtractTypeEnum.RELATION) {
                    newDataList.add(valueSet);
                }
            }
            clearIds.add(FahFormUtils.getLongValue(model, "lineextendfieldid"));
            if (newDataList.isEmpty()) {
                model.setValue("lineextendfield", getIsNotSetMsg(), currRow);
                model.setValue("lineextendfieldid", 0L, currRow);
                clearIds.add(FahFormUtils.getLongValue(model, "lineextendfieldid"));
            } else {
                // Replaces the list on the config object taken from dynFieldData, so the DTO's map
                // sees the trimmed list.
                fieldConfig.setFieldValueSetList(newDataList);
                model.setValue("lineextendfield", getIsSetMsg(), currRow);
                // The row is re-bound to the config's branch id, and the config is queued in
                // needDatas to be cached.
                model.setValue("lineextendfieldid", fieldConfig.getBranchId(), currRow);
                needDatas.add(fieldConfig);
            }
        }
        if (hasConfigRelation("comassistid", currRow, valueSetDatas)) {
            Object field = model.getValue("comassistid", currRow);
            DynamicExtractFieldValueSetData fieldConfig = valueSetDatas.get(ObjectConverterFactory.getLong(field));
            List<DynamicExtractFieldValueSet> newDataList = new ArrayList<>();
            for (DynamicExtractFieldValueSet valueSet : fieldConfig.getFieldValueSetList()) {
                if (valueSet.getGetValueType() != ExtractTypeEnum.RELATION) {
                    newDataList.add(valueSet);
                }
            }
            clearIds.add(FahFormUtils.getLongValue(model, "comassistid"));
            if (newDataList.isEmpty()) {
                model.setValue("comassist", getIsNotSetMsg(), currRow);
                model.setValue("comassistid", 0L, currRow);
            } else {
                fieldConfig.setFieldValueSetList(newDataList);
                model.setValue("comassist", getIsSetMsg(), currRow);
                model.setValue("comassistid", fieldConfig.getBranchId(), currRow);
                needDatas.add(fieldConfig);
            }
        }
        // These fields are reset outright: any relation value set clears the id to 0L after the
        // old id is recorded.
        if (hasConfigRelation("quantityid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "quantityid"));
            model.setValue("quantityid", 0L, currRow);
        }
        if (hasConfigRelation("measurementid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "measurementid"));
            model.setValue("measurementid", 0L, currRow);
        }
        if (hasConfigRelation("unitpriceid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "unitpriceid"));
            model.setValue("unitpriceid", 0L, currRow);
        }
        if (hasConfigRelation("biznumberid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "biznumberid"));
            model.setValue("biznumberid", 0L, currRow);
        }
        if (hasConfigRelation("expiredateid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "expiredateid"));
            model.setValue("expiredateid", 0L, currRow);
        }

        // 其它字段全部未配置时，显示未设置
        if ((model.getValue("quantityid", currRow) == null || model.getValue("quantityid", currRow).equals(0L)) &&
                (model.getValue("measurementid", currRow) == null || model.getValue("measurementid", currRow).equals(0L)) &&
                (model.getValue("unitpriceid", currRow) == null || model.getValue("unitpriceid", currRow).equals(0L)) &&
                (model.getValue("biznumberid", currRow) == null || model.getValue("biznumberid", currRow).equals(0L)) &&
                (model.getValue("expiredateid", currRow) == null || model.getValue("expiredateid", currRow).equals(0L))) {
            // The combined "other" summary cell shows not-set only when all five ids are null or
            // 0L. One remaining setting keeps the existing text.
            model.setValue("otherfield", getIsNotSetMsg(), currRow);
        }

        // The cash flow item and its assist group id are recorded and cleared together.
        if (hasConfigRelation("cashflowitemid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "cashflowitemid"));
            clearIds.add(FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));
            model.setValue("cashflowitemid", 0L, currRow);
            model.setValue("cashflowitemassgrpid", 0L, currRow);
        }
        if (hasConfigRelation("cashflowsupitemid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "cashflowsupitemid"));
            model.setValue("cashflowsupitemid", 0L, currRow);
        }

        // 现金流量相关字段全部未配置时，显示未设置
        if ((model.getValue("cashflowitemid", currRow) == null || model.getValue("cashflowitemid", currRow).equals(0L)) &&
                (model.getValue("cashflowsupitemid", currRow) == null || model.getValue("cashflowsupitemid", currRow).equals(0L)) &&
                (model.getValue("cashflowitemassgrpid", currRow) == null || model.getValue("cashflowitemassgrpid", currRow).equals(0L))) {
            // The cash flow summary is reset only when all three ids are empty. The three cells
            // below are reset separately, each from its own id.
            model.setValue("cashflowitem", getIsNotSetMsg(), currRow);
        }
        // 现金流量主表项目
        if (model.getValue("cashflowitemid", currRow) == null || model.getValue("cashflowitemid", currRow).equals(0L)) {
            model.setValue("cashflowmainitem", getIsNotSetMsg(), currRow);
        }
        // 现金流量辅助核算项,清空主表内容
        if (model.getValue("cashflowitemassgrpid", currRow) == null || model.getValue("cashflowitemassgrpid", currRow).equals(0L)) {
            model.setValue("cashflowitemassgrp", getIsNotSetMsg(), currRow);
        }
        // 补充资料,清空主表内容
        if (model.getValue("cashflowsupitemid", currRow) == null || model.getValue("cashflowsupitemid", currRow).equals(0L)) {
            model.setValue("cashflowsupitem", getIsNotSetMsg(), currRow);
        }
        // Passes the trimmed configurations together with every replaced id, including the old
        // account id.
        batchCacheData(needDatas, clearIds);
    }

    /**
     * 获取当前分录对应的核算目的
     */
    private String getCurrentAcctPurpose() {
        // Reads the value through the view's page cache under "currentAcctPurpose".
        return this.getView().getPageCache().get("currentAcctPurpose");
    }

    /**
     * 关闭现金流量配置页面后的回调
     */
    protected void closedCallBack_setCashFlowItem(Object returnData) {
        IDataModel model = this.getView().getModel();

        // Takes the three current ids before the returned values overwrite them, so they can be
        // passed to batchCacheData as the old ids.
        List<Long> oldCFIds = new ArrayList<>(4);
        oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemid"));
        oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowsupitemid"));
        oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));

        // The return value is a Base64-serialized Object[]. Index 0 maps field-key prefixes to
        // Base64 configurations, and index 1 is the text for the cashflowitem summary.
        Object[] returnDatas = (Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
        List<DynamicExtractFieldValueSetData> cfDatas = new ArrayList<>(4);
        @SuppressWarnings("unchecked")
        Map<String, String> cashFlowMap = (HashMap<String, String>) returnDatas[0];
        // A null map leaves the ids unchanged, but the old ids are still passed on at 318.
        if (null != cashFlowMap) {
            for (Map.Entry<String, String> entry : cashFlowMap.entrySet()) {
                if (StringUtils.isNotEmpty(entry.getValue())) {
                    DynamicExtractFieldValueSetData valueSetData = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(entry.getValue());
                    // The model field is the key plus "id", so a key named cashflowsupitem would
                    // set cashflowsupitemid. An empty value resets that field to DEFAULT_LONG_ZERO
                    // and caches nothing.
                    model.setValue(entry.getKey() + "id", valueSetData.getBranchId());
                    cfDatas.add(valueSetData);
                } else {
                    model.setValue(entry.getKey() + "id", FahEventConstant.DEFAULT_LONG_ZERO);
                }
            }
        }

        batchCacheData(cfDatas, oldCFIds);
        model.setValue("cashflowitem", returnDatas[1]);
    }

    /**
     * 关闭科目配置页面后的回调
     */
    protected void closedCallBack_setAccount(DynamicExtractFieldValueSetData data, String dynFldDesc, Long branchId) {
        IDataModel model = this.getView().getModel();

        Long accountOldId = FahFormUtils.getLongValue(model, "accountid");
        // Passes 0L as the old id instead of accountOldId. The previous account's id goes to the
        // page cache, where clearRelationData later picks it up.
        this.cacheData(data, 0L);
        // 记录切换前的科目描述和科目ID
        if (model.getValue("account") != null) {
            this.getPageCache().put("changerelationaccountdesc", model.getValue("account").toString());
        }
        this.getPageCache().put("changerelationaccountid", String.valueOf(accountOldId));
        // The description depends on the first value set's type. SOURCE_FIELD, RELATION,
        // REFERENCE_FIELD and CONDITION_EXTRACT use dynFldDesc, and MAPPING uses a group name. Any
        // other type, or null data, leaves the empty string.
        String accountDesc = "";
        if(data != null){
            DynamicExtractFieldValueSet valueset = data.getFieldValueSetList().get(0);
            //源单字段
            if(ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()){
                accountDesc = dynFldDesc;
            }
            // 映射取值
            else if(ExtractTypeEnum.MAPPING == valueset.getGetValueType()){
                // Only the first entry's mapping id is used. A null mapping id leaves the
                // description empty.
                Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                if(mapId != null){
                    // Looks up the mapping type row by id and reads its group name through the
                    // alias "group".
                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                            new QFilter[]{new QFilter("id", "=", mapId)});
                    accountDesc = map.getString("group");
                }
            }
            //关联关系取值、引用字段取值、条件取值
            else if(ExtractTypeEnum.RELATION == valueset.getGetValueType() || ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()
                         || ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()){
                accountDesc = dynFldDesc;
            }
        }
        model.setValue("account", accountDesc);
        // The description is written first, then the account id.
        model.setValue("accountid", branchId);
    }

    /**
     * 关闭分录条件配置页面后的回调
     */
    protected void closedCallBack_setEntryCondition(DynamicExtractFieldValueSetData data, Object returnData, String dynFldDesc, Long branchId) {
        IDataModel model = this.getView().getModel();

        // The global condition editor type decides how the returned data is read.
        FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
        switch (eventConditionType) {
            case FAH_CONDITION_SETTING:
            case FAH_MAPPING:
                // dynFldDesc is written first as the fallback. For FAH_CONDITION_SETTING it is
                // replaced by the description built below.
                if (StringUtils.isNotEmpty(dynFldDesc)) {
                    model.setValue("entry_condition", dynFldDesc);
                }
                try {
                    if (eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING) {
                        // The description is built from the branch id, the configuration, the
                        // event line type, the source bill type and the current amount entry
                        // number.
                        Long evtLineTypeId = FahFormUtils.getLongValue(this.getModel(), "entry_linetype_id");
                        String amountEntryNumber = FahAcctRuleUniversalAmtUtil.getCurAmountEntryNumber(this);
                        String desc = FahConditionSettingUtil.buildEvtLineCdtDesc(branchId, data, evtLineTypeId, this.getSrcBillType(), amountEntryNumber);

                        // 切割超出长度显示情况
                        if (desc != null && desc.length() > 100) {
                            desc = StringUtils.substring(desc, 0, 97) + "...";
                        }
                        model.setValue("entry_condition", desc);
                    }
                } catch (Exception e) {
                    // ignore this exception, 这里即使抛出异常，也不要影响整体流程
                }

                // 缓存
                cacheData(data, model.getValue("entry_conditionid"));
                model.setValue("entry_conditionid", branchId);
                break;
            case FAH_EXP:
                // The FAH_EXP editor returns a String. receiveConditionData turns it into an (id,
                // text) pair. Other return types leave the row unchanged, and data and branchId
                // are not used here.
                Object vchReturnData = returnData;
                if (vchReturnData instanceof String) {
                    PairTuple<Long, String> modelValue = this.receiveConditionData(String.valueOf(vchReturnData));
                    model.setValue("entry_conditionid", modelValue.getKey());
                    model.setValue("entry_condition", modelValue.getValue());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 关闭币别配置页面后的回调
     */
    protected void closedCallBack_setAmountSet(Object returnData) {
        IDataModel model = this.getView().getModel();

        // The return value is a Base64-serialized Object[]. Index 0 maps "currency",
        // "exchangerate" and "amount" to ids, index 1 holds the configurations, and index 2 is the
        // amount description.
        Object[] returnDatas = (Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
        @SuppressWarnings("unchecked")
        HashMap<String, Long> valueSetId = (HashMap<String, Long>) returnDatas[0];

        List<Long> oldIds = new ArrayList<>(4);
        oldIds.add(FahFormUtils.getLongValue(model, "amount_baseid"));
        oldIds.add(FahFormUtils.getLongValue(model, "currencyid"));
        oldIds.add(FahFormUtils.getLongValue(model, "exchangerateid"));

        batchCacheData((Collection<DynamicExtractFieldValueSetData>) returnDatas[1], oldIds);
        // A missing key writes a null id into that field.
        model.setValue("currencyid", valueSetId.get("currency"));
        model.setValue("exchangerateid", valueSetId.get("exchangerate"));
        Long amountid = valueSetId.get("amount");
        model.setValue("amount_baseid", amountid);
        // The amount description is updated only when an amount id came back. Currency and
        // exchange rate get no description here.
        if (amountid != null) {
            model.setValue("amount_base", returnDatas[2]);
        }
    }

}
