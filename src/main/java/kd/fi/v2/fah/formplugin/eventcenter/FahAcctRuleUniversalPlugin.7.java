/*
 * Lets a user configure account rules on a form: it finds or creates the account rule detail for a
 * selected event rule and account purpose, copies that detail's settings into the form model as
 * raw ids plus readable display text, and resets those fields. Each display text comes from the
 * dynamic extract setting that the DTO keeps under the stored id. The setting's extract type
 * decides which record or helper supplies the text. The F7 handlers narrow the pickers for source
 * bill type, line type and merge rule. Quick-add on the line type field is passed to a utility.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 科目规则配置界面插件
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {


    /**
     * 返回当前的科目规则配置
     *
     * @param ruleDto            科目规则配置DTO
     * @param selectEvtRuleId    选中的事件规则ID
     * @param selectedAcctPurpose 选中的科目用途ID
     * @return 科目规则详细信息
     */
    protected FahAcctRuleDetailInfo getCurrentAcctRuleDetailInfo(FahAcctRuleUniversalDTO ruleDto,
            String selectEvtRuleId, Long selectedAcctPurpose) {
        // If the event rule id is not in the map, ruleInfo is null and the method returns whatever
        // getAcctRuleDetailInfo gave, possibly null, without creating anything.
        FahAcctRuleInfo ruleInfo = ruleDto.getEvtRuleInfos().get(selectEvtRuleId);
        FahAcctRuleDetailInfo acctRuleDetailInfo = ruleDto.getAcctRuleDetailInfo(selectEvtRuleId, selectedAcctPurpose);

        // 处理科目用途为空的情况
        if (null == acctRuleDetailInfo && null != ruleInfo) {
            List<FahAcctRuleLine> newLines = null;
            if (!ruleInfo.getAcctRuleDetailInfos().isEmpty()) {
                // 从已有科目映射规则中获取数据
                FahAcctRuleDetailInfo detailInfo = ruleInfo.getAcctRuleDetailInfos().values().iterator().next();
                List<FahAcctRuleLine> ruleLines = detailInfo.getRuleLines();
                if (!ruleLines.isEmpty()) {
                    // Template lines are merged into an empty list sized to match. A template with
                    // no lines leaves newLines null, so nothing is created.
                    newLines = FahAcctRuleUniversalUtil.getMergedLines(ruleLines, new ArrayList<>(ruleLines.size()));
                }
            } else {
                // 按事件规则行生成空的科目规则行
                List<FahEvtRuleLine> evtRuleLines = ruleInfo.getEvtRuleLines();
                if (null != evtRuleLines && !evtRuleLines.isEmpty()) {
                    newLines = new ArrayList<>(evtRuleLines.size());
                    for (int i = 0; i < evtRuleLines.size(); i++) {
                        FahAcctRuleLine newLine = new FahAcctRuleLine(i + 1);
                        newLines.add(newLine);
                    }
                }
            }
            // If neither source produced lines, the DTO is left unchanged and null is returned.
            if (null != newLines) {
                acctRuleDetailInfo = new FahAcctRuleDetailInfo();
                acctRuleDetailInfo.setRuleLines(newLines);
                acctRuleDetailInfo.setAcctPurposeId(selectedAcctPurpose);
                // The new detail is stored under selectedAcctPurpose so later lookups find it. The
                // DTO is handed to cacheAcctRuleDto only after the map has changed.
                ruleInfo.getAcctRuleDetailInfos().put(selectedAcctPurpose, acctRuleDetailInfo);
                cacheAcctRuleDto(ruleDto);
            }
        }
        return acctRuleDetailInfo;
    }

    /**
     * 设置科目规则的基础信息
     */
    private static void setAcctRulePubInfo(IDataModel model, FahAcctRuleDetailInfo acctRuleDetailInfo,
            FahAcctRuleUniversalDTO ruleDto, MainEntityType mainEntityType) {
        // 凭证类型
        model.setValue("vouchertypeid", acctRuleDetailInfo.getVoucherType());
        // The voucher type id is the key into the DTO's dynamic settings. When no setting exists,
        // only the id field is written and the vouchertype display field keeps its old value.
        DynamicExtractFieldValueSetData valueSetData = ruleDto.getDynFieldVal(acctRuleDetailInfo.getVoucherType());
        if (valueSetData != null) {
            // Only the first value set is read, so a setting is assumed to hold at least one.
            DynamicExtractFieldValueSet valueSet = valueSetData.getFieldValueSetList().get(0);
            if (ExtractTypeEnum.MAPPING == valueSet.getGetValueType()) {
                // For a mapping setting, the display text is the group name of the value mapping
                // record; the first entry's mapping id is used.
                Long mapId = ((DynamicExtractFieldValueSetEntry) valueSet.getFieldValueSetEntry().get(0)).getMappingId();
                if (mapId != null) {
                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                            new QFilter[]{new QFilter("id", "=", mapId)});
                    if (map != null) {
                        model.setValue("vouchertype", map.getString("group"));
                    }
                }
            } else if (ExtractTypeEnum.CONDITION_EXTRACT == valueSet.getGetValueType()) {
                // For a condition extract, the display text is the condition setting's name,
                // looked up from the value set's text.
                model.setValue("vouchertype",
                        FahConditionSettingUtil.queryConditionSettingName(valueSet.getTextValue()));
            } else {
                // Any other type is read as a direct reference to a gl_vouchertype record by id.
                Long id = valueSet.getRefPropValue();
                if (id != null) {
                    DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                            new QFilter[]{new QFilter("id", "=", id)});
                    if (vouchertype != null) {
                        model.setValue("vouchertype", vouchertype.get("name"));
                    }
                }
            }

        }
        // 制单人
        model.setValue("fcreatorid", acctRuleDetailInfo.getVchCreator());
        DynamicExtractFieldValueSetData accRuleCreator = ruleDto.getDynFieldVal(acctRuleDetailInfo.getVchCreator());

        // Unlike voucher type, the creator display is always written; it is null when there is no
        // setting or no match.
        String reWriteCreator = null;
        // The Optional chain tolerates a missing setting and a null list, but still takes the
        // first element of a non-null list.
        DynamicExtractFieldValueSet accRuleCreatorVal = Optional.ofNullable(accRuleCreator)
                .map(DynamicExtractFieldValueSetData::getFieldValueSetList)
                .map(list -> list.get(0))
                .orElse(null);
        if (accRuleCreatorVal != null) {
            if (accRuleCreatorVal.getGetValueType() == ExtractTypeEnum.CONSTANT_VALUE) {
                Long id = accRuleCreatorVal.getRefPropValue();
                if (id != null) {
                    DynamicObject bosUser = QueryServiceHelper.queryOne("bos_user", "name",
                            new QFilter[]{new QFilter("id", "=", id)});
                    if (bosUser != null) {
                        reWriteCreator = bosUser.getString("name");
                    }
                }
            } else if (accRuleCreatorVal.getGetValueType() == ExtractTypeEnum.CONDITION_EXTRACT) {
                Object conditionName = FahConditionSettingUtil.queryConditionSettingName(
                        accRuleCreatorVal.getTextValue());
                if (conditionName != null) {
                    reWriteCreator = conditionName.toString();
                }
            } else {
                // Other extraction types get a generated display name that depends on the form's
                // current source bill type.
                reWriteCreator = ExtractFieldUtils.genDynFldCfgDisplayName(accRuleCreatorVal,
                        FahAcctRuleUniversalDataUtil.getSrcBillType(model));
            }
        }
        model.setValue("fcreator", reWriteCreator);
        // 附件
        model.setValue("attachmentid", acctRuleDetailInfo.getAttachment());
        DynamicExtractFieldValueSetData attachData = ruleDto.getDynFieldVal(acctRuleDetailInfo.getAttachment());
        if (attachData != null) {
            DynamicExtractFieldValueSet attachValueSet = attachData.getFieldValueSetList().get(0);
            if (ExtractTypeEnum.CONDITION_EXTRACT == attachValueSet.getGetValueType()) {
                model.setValue("attachment",
                        FahConditionSettingUtil.queryConditionSettingName(attachValueSet.getTextValue()));
            } else {
                // Attachment settings that are not condition based are read as a field path and
                // shown by their long name, resolved against mainEntityType.
                model.setValue("attachment",
                        FahAcctRuleUtils.getFieldLongName(attachValueSet.getTextValue(), mainEntityType));
            }
        }
        // 参考信息
        model.setValue("referenceinformationid", acctRuleDetailInfo.getReferenceInformation());
        DynamicExtractFieldValueSetData referenceInformationData = ruleDto.getDynFieldVal(
                acctRuleDetailInfo.getReferenceInformation());
        if (referenceInformationData != null) {
            List<DynamicExtractFieldValueSet> referenceInformationValueSetList =
                    referenceInformationData.getFieldValueSetList();
            // This block also guards against a null or empty value set list, which the voucher
            // type and attachment blocks do not.
            if (null != referenceInformationValueSetList && !referenceInformationValueSetList.isEmpty()) {
                DynamicExtractFieldValueSet referenceInfoValueSet = referenceInformationValueSetList.get(0);
                if (ExtractTypeEnum.CONDITION_EXTRACT == referenceInfoValueSet.getGetValueType()) {
                    model.setValue("referenceinformation",
                            FahConditionSettingUtil.queryConditionSettingName(referenceInfoValueSet.getTextValue()));
                } else {
                    // The expression is stored as JSON and shown by the getExprTran text of the
                    // deserialized VchTplExpression. An empty expression leaves the display
                    // unchanged.
                    String expressionValue = referenceInfoValueSet.getExpressionValue();
                    if (StringUtils.isNotEmpty(expressionValue)) {
                        VchTplExpression expression = SerializationUtils.fromJsonString(expressionValue,
                                VchTplExpression.class);
                        model.setValue("referenceinformation", expression.getExprTran());
                    }
                }
            }
        }
        // 扩展项
        model.setValue("extendfieldid", acctRuleDetailInfo.getExtendField());
        DynamicExtractFieldValueSetData extendFieldData = ruleDto.getDynFieldVal(acctRuleDetailInfo.getExtendField());
        // The extend field shows only a localized set or not-set label, never its content.
        model.setValue("extendfield", extendFieldData != null ? getIsSetMsg() : getIsNotSetMsg());
        // 分录合并规则
        model.setValue("groupmergerule", acctRuleDetailInfo.getGroupMergeRule());
        // 科目分组
        model.setValue("acctgroupid", acctRuleDetailInfo.getAcctGroupId());
        // 凭证公共信息
        model.setValue("acctpublicinfoid", acctRuleDetailInfo.getAcctPublicInfoId());
        // 科目用途备注
        model.setValue("acctpurnote", acctRuleDetailInfo.getAcctPurposeNote());
        // A blank org rule type defaults to "0", matching the value clearAcctRuleData writes.
        // Otherwise the value is trimmed.
        model.setValue("orgruletype",
                StringUtils.isNotBlank(acctRuleDetailInfo.getAcctOrgType()) ? acctRuleDetailInfo.getAcctOrgType().trim()
                        : "0");
        model.setValue("orgmappingid", acctRuleDetailInfo.getAcctOrgMappingId());
        DynamicExtractFieldValueSetData acctOrgMappingData = ruleDto.getDynFieldVal(
                acctRuleDetailInfo.getAcctOrgMappingId());
        // When an org mapping setting exists, the display is always overwritten: the mapping group
        // name, or an empty string if the mapping id is null or the record is not found.
        if (acctOrgMappingData != null) {
            DynamicExtractFieldValueSet valueSet = acctOrgMappingData.getFieldValueSetList().get(0);
            Long mapId = ((DynamicExtractFieldValueSetEntry) valueSet.getFieldValueSetEntry().get(0)).getMappingId();
            if (mapId != null) {
                DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                        new QFilter[]{new QFilter("id", "=", mapId)});
                if (map != null) {
                    model.setValue("orgmapping", map.getString("group"));
                } else {
                    model.setValue("orgmapping", "");
                }
            } else {
                model.setValue("orgmapping", "");
            }
        }
    }

    /**
     * 清空科目规则数据
     */
    protected void clearAcctRuleData() {
        // Resets every field that setAcctRulePubInfo fills. Text fields become empty strings, id
        // fields 0L, merge rule and note null, and org rule type "0". All entryentity rows are
        // then deleted.
        IDataModel model = getModel();
        model.setValue("vouchertype", "");
        model.setValue("vouchertypeid", 0L);
        model.setValue("fcreator", "");
        model.setValue("fcreatorid", 0L);
        model.setValue("attachment", "");
        model.setValue("attachmentid", 0L);
        model.setValue("referenceinformation", "");
        model.setValue("referenceinformationid", 0L);
        model.setValue("extendfield", "");
        model.setValue("extendfieldid", 0L);
        model.setValue("groupmergerule", null);
        model.setValue("acctgroupid", 0L);
        model.setValue("acctpublicinfoid", 0L);
        model.setValue("acctpurnote", null);
        model.setValue("orgmapping", "");
        model.setValue("orgmappingid", 0L);
        model.setValue("orgruletype", "0");
        model.deleteEntryData("entryentity");
    }

    /**
     * Localized label, loaded by resource key, used when a setting is absent.
     */
    private static String getIsNotSetMsg() {
        return ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin",
                new Object[0]);
    }

    /**
     * Localized label used when a setting exists but yields no text of its own.
     */
    private static String getIsSetMsg() {
        return ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin",
                new Object[0]);
    }


    /**
     * 映射字段设置展示格式
     */
    protected String getDisplayMsg(DynamicExtractFieldValueSetData valueSetData) {
        // A null setting or one with no value sets shows the not-set label.
        if (null == valueSetData || CollectionUtils.isEmpty(valueSetData.getFieldValueSetList())) {
            return getIsNotSetMsg();
        }
        // Stamps the current source bill type on every value set before formatting; this changes
        // the caller's object.
        valueSetData.getFieldValueSetList().forEach(valueSet -> valueSet.setBillType(getSrcBillType()));
        String displayMsg = ExtractFieldUtils.getDisplayMsg(valueSetData);
        // An empty formatted text falls back to the set label, so a configured field never shows
        // blank.
        return StringUtils.isEmpty(displayMsg) ? getIsSetMsg() : displayMsg;
    }

    /**
     * 字段F7选单事件
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The source bill type picker offers only types whose app has deploystatus "2", that are
        // enabled in fah_regbill, and that no universal account rule uses yet.
        if (StringUtils.isEquals(fieldKey, "srcbilltype")) {
            QFilter idDeploy = new QFilter("bizappid.deploystatus", "=", "2");
            evt.addCustomQFilter(idDeploy);
            // 获取启用的对象
            DynamicObjectCollection regBills = QueryServiceHelper.query("fah_regbill", "srcbilltype",
                    new QFilter[]{new QFilter("enable", "=", "1")});
            // With no enabled registrations, an "in" filter over an empty set is added so that the
            // picker lists nothing.
            if (null == regBills || regBills.isEmpty()) {
                evt.addCustomQFilter(new QFilter("number", "in", Collections.emptySet()));
                return;
            }
            // The registered srcbilltype strings are matched against the picker's number field.
            Set<String> regBillTypes = regBills.stream()
                    .map(regBill -> regBill.getString("srcbilltype"))
                    .collect(Collectors.toSet());
            // 排除已经选过的
            DynamicObjectCollection rules = QueryServiceHelper.query("fah_acctrule_universal", "srcbilltype.id", null);
            if (null != rules && !rules.isEmpty()) {
                Set<String> configuredTypes = rules.stream()
                        .map(rule -> rule.getString("srcbilltype.id"))
                        .collect(Collectors.toSet());
                regBillTypes.removeAll(configuredTypes);
            }
            evt.addCustomQFilter(new QFilter("number", "in", regBillTypes));
        }

        if (StringUtils.isEquals(fieldKey, "entry_linetype")) {
            // When checkAccountPurpose returns true, the line type picker is cancelled before it
            // opens.
            if (checkAccountPurpose()) {
                evt.setCancel(true);
                return;
            }
            // Collects the line types already used in entry rows so that each can appear only
            // once.
            DynamicObject entryLinetype = (DynamicObject) getModel().getValue("entry_linetype");
            Long currentId = entryLinetype == null ? null : entryLinetype.getLong("id");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet<>(entryEntity.size());
            for (DynamicObject obj : entryEntity) {
                DynamicObject linetype = obj.getDynamicObject("entry_linetype");
                if (linetype != null) {
                    ids.add(linetype.getLong("id"));
                }
            }
            // The current row's own line type stays selectable; for example, rows holding 1, 2 and
            // 3 while editing the row with 2 exclude only {1, 3}.
            if (currentId != null)
                ids.remove(currentId);

            // This filter replaces any filter already set on the list filter parameter instead of
            // adding a custom filter.
            QFilter filter = new QFilter("id", "not in", ids);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        }
        if (StringUtils.isEquals(fieldKey, "groupmergerule")) {
            // The merge rule picker opens in the bos_listf7 form, limited to rules whose group id
            // equals the selected account purpose.
            ListShowParameter par = (ListShowParameter) evt.getFormShowParameter();
            par.setFormId("bos_listf7");
            evt.getCustomQFilters().add(new QFilter("group.id", "=", getSelectedAcctPurpose()));
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        // The source control's key identifies the field; only line type quick-add is handled, by
        // letting the utility adjust the show parameter.
        String key = ((Control) evt.getSource()).getKey();
        if ("entry_linetype".equals(key)) {
            FahAcctRuleUniversalUtil.quickAddNewLineType(evt.getShowParameter());
        }
    }

}
