/*
 * Renders the accounting rule for the selected event rule node and accounting purpose into the
 * form header and the "entryentity" grid. showDetailRuleData tracks the shown purpose under the
 * page cache key "currentAcctPurpose" and calls cacheCurrentPage to write the previous purpose's
 * rows back into the rule DTO before clearing the model. It then rebuilds one grid row per
 * accounting rule line. Each row is paired by index with an event rule line. It stores raw ids in
 * the "*id" fields and readable descriptions resolved from the DTO's dynamic field values against
 * the source bill metadata.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Form plugin that also registers for tree node clicks, row clicks, F7 selection and quick add-new
 * events on the rule form.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * 显示过账规则详情
     */
    private void showDetailRuleData() {
        // 源单据
        String srcBillType = getSrcBillType();
        // Every description below turns a field key into a long name against this entity type, so
        // a source bill type with no metadata leaves the form untouched.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
        if (null == mainEntityType) {
            return;
        }
        // 选择的核算用途
        Long selectedAcctPurpose = getSelectedAcctPurpose();
        IDataModel model = this.getView().getModel();
        // A purpose id of zero means nothing is selected, so the method returns before the page
        // cache changes.
        if (0L == selectedAcctPurpose) {
            return;
        }
        String oldAcctPurpose = this.getCurrentAcctPurpose();
        // The old value is read before this write because it names the purpose whose unsaved rows
        // must be kept. The cache is updated even when the purpose is unchanged.
        this.getPageCache().put("currentAcctPurpose", String.valueOf(selectedAcctPurpose));
        // 核算用途相同，无需做任何操作
        if (Objects.equals(oldAcctPurpose, String.valueOf(selectedAcctPurpose))) {
            return;
        }
        FahAcctRuleUniversalDTO ruleDto = this.getAcctRuleDto();
        String focusNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(getView());
        // Must run before clearAcctRuleData, because cacheCurrentPage reads the old purpose's rows
        // from the model that is about to be cleared.
        cacheCurrentPage(ruleDto, focusNodeId, oldAcctPurpose);
        updateEntryFieldGroupAcctTitle(selectedAcctPurpose);

        // Fetched after caching, so it reflects lines merged by cacheCurrentPage.
        FahAcctRuleDetailInfo acctRuleDetailInfo = this.getCurrentAcctRuleDetailInfo(ruleDto,
                focusNodeId, selectedAcctPurpose);
        // Clearing between beginInit and endInit runs as model initialisation rather than as field
        // edits. The views are refreshed explicitly afterwards.
        model.beginInit();
        this.clearAcctRuleData();
        model.endInit();
        this.getView().updateView("acct_baseinfo");
        this.getView().updateView("entryentity");
        // With no rule for this purpose, the form stays blank and the org mapping panel is hidden.
        if (null == acctRuleDetailInfo) {
            this.getView().setVisible(false, "orgmapping");
            return;
        }
        // 记录每行金额字段所属的实体
        Map<Integer, String> entryNumMap = new HashMap<>(4);
        // 核算规则基本信息
        setAcctRulePubInfo(model, acctRuleDetailInfo, ruleDto, mainEntityType);

        // The org mapping panel is shown only when orgruletype holds "1".
        this.getView().setVisible(
                "1".equals(ObjectConverterFactory.getString((model.getValue("orgruletype")))),
                "orgmapping");
        // Emptying the grid makes createNewEntryRow return indexes from zero. This matters because
        // the same index is used to pick the event rule line.
        model.deleteEntryData("entryentity");
        List<FahAcctRuleLine> ruleLines = acctRuleDetailInfo.getRuleLines();
        if (null == ruleLines) {
            return;
        }
        if (ruleLines.isEmpty()) {
            return;
        }
        FahAcctRuleInfo acctRuleInfo = ruleDto.getAcctRuleInfo(focusNodeId);
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        for (FahAcctRuleLine ruleLine : ruleLines) {
            int index = model.createNewEntryRow("entryentity");
            // Rows pair by position: the Nth accounting rule line is shown with the Nth event rule
            // line. evtRuleLines must therefore have at least as many entries as ruleLines.
            FahEvtRuleLine evtRuleLine = evtRuleLines.get(index);
            model.setValue("entry_linetype", evtRuleLine.getLineType(), index);
            model.setValue("entry_amountid", evtRuleLine.getAmountOriginal(), index);
            DynamicExtractFieldValueSetData amount = ruleDto.getDynFieldVal(evtRuleLine.getAmountOriginal());
            if (amount != null) {
                // Only the first value set is read, and it is assumed to exist. Its text is a
                // dotted field key path.
                String amountField = amount.getFieldValueSetList().get(0).getTextValue();
                model.setValue("entry_amount", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), index);
                // Only the first path segment is looked up. If its property's parent is not the
                // main entity, the amount lives on an entry. Example: in "a.b", "a" is resolved
                // and its parent's name is recorded.
                String[] entrys = amountField.split("\\.");
                IDataEntityProperty prop = mainEntityType.findProperty(entrys[0]);
                if (prop != null && !(prop.getParent() instanceof MainEntityType)) {
                    // 分录字段
                    IDataEntityType parentProp = prop.getParent();
                    if (parentProp != null) {
                        entryNumMap.put(index, parentProp.getName());
                    } else {
                        entryNumMap.put(index, mainEntityType.getName());
                    }
                } else {
                    entryNumMap.put(index, mainEntityType.getName());
                }
            }
            model.setValue("entry_currencyid", evtRuleLine.getCurrencyOriginal(), index);
            DynamicExtractFieldValueSetData currencyData = ruleDto.getDynFieldVal(evtRuleLine.getCurrencyOriginal());
            if (currencyData != null) {
                String currencyField = currencyData.getFieldValueSetList().get(0).getTextValue();
                model.setValue("entry_currency", FahAcctRuleUtils.getFieldLongName(currencyField, mainEntityType), index);
            }

            model.setValue("entry_amountid1", evtRuleLine.getAmount1(), index);
            DynamicExtractFieldValueSetData amount1 = ruleDto.getDynFieldVal(evtRuleLine.getAmount1());
            if (amount1 != null) {
                String desc =
                        FahAcctRuleUtils.getFieldLongName(amount1.getFieldValueSetList().get(0).getTextValue(),
                                mainEntityType);
                getModel().setValue("entry_amount1", desc, index);
            }
            model.setValue("entry_currencyid1", evtRuleLine.getCurrency1(), index);
            DynamicExtractFieldValueSetData currencyData1 = ruleDto.getDynFieldVal(evtRuleLine.getCurrency1());
            if (currencyData1 != null) {
                String currencyField1 = currencyData1.getFieldValueSetList().get(0).getTextValue();
                model.setValue("entry_currency1", FahAcctRuleUtils.getFieldLongName(currencyField1, mainEntityType), index);
            }
            // Fills the relation details for this row from the event rule line.
            setRelation(evtRuleLine.getRelationDetailsDtoList(), index);
            //分录解析条件设置
            model.setValue("entry_conditionid", evtRuleLine.getEntryCondition(), index);
            DynamicExtractFieldValueSetData entry_condition = ruleDto.getDynFieldVal(evtRuleLine.getEntryCondition());
            // The amount field's entry number scopes the entry condition description built on the
            // next line.
            String curAmountEntryNumber = FahAcctRuleUniversalAmtUtil.getAmountEntryNUmber(this, ruleDto, index, false);
            Long evtLineTypeId = evtRuleLine.getLineType();
            FahAcctRuleUniversalUtil.setEntryConditionDesc(getModel(), entry_condition, evtLineTypeId, srcBillType, curAmountEntryNumber, index);
            model.setValue("bizdim", evtRuleLine.getBizDimGrpId(), index);
            // 借贷方向
            model.setValue("dc", ruleLine.getDc(), index);

            // Only the ids are stored here. The matching description fields are filled from the
            // DTO further down.
            model.setValue("amount_baseid", ruleLine.getAmountLocal(), index);
            model.setValue("currencyid", ruleLine.getCurrencyLocal(), index);
            model.setValue("exchangerateid", ruleLine.getExchangeRate(), index);
            DynamicExtractFieldValueSetData amountBaseData = ruleDto.getDynFieldVal(ruleLine.getAmountLocal());
            if (amountBaseData != null) {
                String amountField = amountBaseData.getFieldValueSetList().get(0).getTextValue();
                model.setValue("amount_base", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), index);
            }
            model.setValue("accountid", ruleLine.getAccount(), index);
            model.setValue("assgrpid", ruleLine.getAssgrp(), index);
            model.setValue("summaryid", ruleLine.getSummary(), index);
            model.setValue("cashflowitemid", ruleLine.getCashflowItemId(), index);
            model.setValue("cashflowsupitemid", ruleLine.getCashflowSupItemId(), index);
            model.setValue("cashflowitemassgrpid", ruleLine.getCashflowItemAssgrpId(), index);
            model.setValue("otherfield", ruleLine.getOtherfield(), index);
            model.setValue("quantityid", ruleLine.getQuantity(), index);
            model.setValue("measurementid", ruleLine.getMeasurement(), index);
            model.setValue("unitpriceid", ruleLine.getUnitprice(), index);
            model.setValue("biznumberid", ruleLine.getBiznumber(), index);
            model.setValue("expiredateid", ruleLine.getExpiredate(), index);
            model.setValue("ebizdateid", ruleLine.getEbizdate(), index);
            model.setValue("lineextendfieldid", ruleLine.getLineExtendField(), index);
            model.setValue("comassistid", ruleLine.getComassist(), index);
            // Set when the account comes from a relation. The auxiliary dimension column then
            // shows the relation label instead of "not set".
            boolean accountIsRelation = false;
            DynamicExtractFieldValueSetData accountData = ruleDto.getDynFieldVal(ruleLine.getAccount());
            if (accountData != null) {
                DynamicExtractFieldValueSet valueset = accountData.getFieldValueSetList().get(0);
                // The account description depends on how the value is obtained. A source field
                // shows its long name, a mapping shows the value map group name, and a relation
                // shows the localised relation label. A reference field shows the referenced
                // field's name, and a condition extract shows the condition setting name.
                if (ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()) {
                    model.setValue("account",
                        FahAcctRuleUtils.getFieldLongName(valueset.getTextValue(),mainEntityType),
                            index);
                } else if (ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                    // Only the first value set entry's mapping id is used.
                    Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                    if (mapId != null) {
                        DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                            new QFilter[] {new QFilter("id", "=", mapId)});
                        if (map == null) {
                            // When the mapping record is not found, continue skips the rest of
                            // this row. The auxiliary dimension, cash flow and other descriptions,
                            // the flags, the line note and the line ids stay unset for it.
                            continue;
                        }
                        model.setValue("account", map.getString("group"), index);
                    }
                } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType()) {
                    // 科目取自关系
                    accountIsRelation = true;
                    model.setValue("account", ExtractTypeEnum.RELATION.getDesc().loadKDString(), index);
                } else if (ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()) {
                    String textValue = valueset.getTextValue();
                    if (StringUtils.isNotEmpty(textValue)) {
                        // The text value holds a numeric reference field id. Non-numeric text
                        // throws NumberFormatException.
                        long referenceFieldId = Long.parseLong(textValue);
                        EvtReferenceFieldDto referenceFieldDto = FahReferenceFieldDao.queryReferenceFieldById(referenceFieldId);
                        if (null != referenceFieldDto) {
                            model.setValue("account", referenceFieldDto.getFieldName(), index);
                        }
                    }
                } else if(ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()) {
                    // 条件取数
                    model.setValue("account", FahConditionSettingUtil.queryConditionSettingName(valueset.getTextValue()), index);
                }
            }
            // 辅助核算维度
            model.setValue("assgrp",
                    ruleDto.getDynFieldVal(ruleLine.getAssgrp()) != null ? getIsSetMsg() :
                        (  accountIsRelation ? ExtractTypeEnum.RELATION.getDesc().loadKDString() : getIsNotSetMsg()),
                    index);
            // Columns like this one show only whether a value is configured, using the shared
            // "set" and "not set" messages.
            model.setValue("lineextendfield",
                    ruleDto.getDynFieldVal(ruleLine.getLineExtendField()) != null ? getIsSetMsg() : getIsNotSetMsg(),
                    index);
            model.setValue("comassist",
                    ruleDto.getDynFieldVal(ruleLine.getComassist()) != null ? getIsSetMsg() :
                    getIsNotSetMsg(), index);
            // Shown as set when any one of the main item, supplementary item or main item
            // auxiliary dimension has a value. The three detail columns below give each part
            // separately.
            model.setValue("cashflowitem",
                    ruleDto.getDynFieldVal(ruleLine.getCashflowItemId()) != null
                            || ruleDto.getDynFieldVal(ruleLine.getCashflowSupItemId()) != null
                            || ruleDto.getDynFieldVal(ruleLine.getCashflowItemAssgrpId()) != null
                            ? getIsSetMsg() : getIsNotSetMsg(), index);

            // 现金流量主项
            model.setValue("cashflowmainitem",
                    getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getCashflowItemId())), index);

            // 现金流量主项辅助核算
            model.setValue("cashflowitemassgrp",
                    getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getCashflowItemAssgrpId())),
                    index);

            // 现金流量附加项
            model.setValue("cashflowsupitem",
                    getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getCashflowSupItemId())), index);

            // Overwrites the otherfield id stored earlier in this row with a "set" or "not set"
            // message. It counts quantity, measurement, unit price, business number and expiry
            // date, but not the business date.
            model.setValue("otherfield", ruleDto.getDynFieldVal(ruleLine.getQuantity()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getMeasurement()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getUnitprice()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getBiznumber()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getExpiredate()) != null ? getIsSetMsg()
                            : getIsNotSetMsg(),
                    index);

            model.setValue("quantity", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getQuantity())), index);

            model.setValue("measurement", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getMeasurement())), index);

            model.setValue("unitprice", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getUnitprice())), index);

            model.setValue("biznumber", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getBiznumber())), index);

            model.setValue("expiredate", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getExpiredate())), index);
            // The business date shows a condition setting name for condition extracts and a field
            // long name otherwise. An empty value set list leaves the column blank.
            DynamicExtractFieldValueSetData eBizDateData = ruleDto.getDynFieldVal(ruleLine.getEbizdate());
            if (eBizDateData != null) {
                List<DynamicExtractFieldValueSet> fieldValueSetList = eBizDateData.getFieldValueSetList();
                if (!fieldValueSetList.isEmpty()) {
                    DynamicExtractFieldValueSet eBizDateValueSet = fieldValueSetList.get(0);
                    if(ExtractTypeEnum.CONDITION_EXTRACT == eBizDateValueSet.getGetValueType()){
                        model.setValue("ebizdate", FahConditionSettingUtil
                                .queryConditionSettingName(eBizDateValueSet.getTextValue()), index);
                    }else {
                        model.setValue("ebizdate",
                                FahAcctRuleUtils.getFieldLongName(eBizDateValueSet.getTextValue(), mainEntityType),
                            index);
                    }
                }
            }
            // For summaries that are not condition extracts, the expression JSON is deserialised
            // into a VchTplExpression and its translated text is shown. An empty expression leaves
            // the column blank.
            DynamicExtractFieldValueSetData summaryData = ruleDto.getDynFieldVal(ruleLine.getSummary());
            if (summaryData != null) {
                List<DynamicExtractFieldValueSet> summaryValueSetList = summaryData.getFieldValueSetList();
                if (null != summaryValueSetList && !summaryValueSetList.isEmpty()) {
                    DynamicExtractFieldValueSet summaryValueSet = summaryValueSetList.get(0);
                    if(ExtractTypeEnum.CONDITION_EXTRACT == summaryValueSet.getGetValueType()){
                        model.setValue("summary", FahConditionSettingUtil
                                .queryConditionSettingName(summaryValueSet.getTextValue()), index);
                    }else {
                        String expressionValue = summaryValueSet.getExpressionValue();
                        if (StringUtils.isNotEmpty(expressionValue)) {
                            VchTplExpression expression = (VchTplExpression) SerializationUtils
                                .fromJsonString(expressionValue, VchTplExpression.class);
                            model.setValue("summary", expression.getExprTran(), index);
                        }
                    }
                }
            }
            // Flags and line ids are copied last, so a row's identity fields are only present when
            // the whole row was rendered.
            model.setValue("isneedmerge", ruleLine.isNeedMerge(), index);
            model.setValue("amountreverse", ruleLine.isAmountReverse(), index);
            model.setValue("entrydcreverse", ruleLine.isEntryDcReverse(), index);
            model.setValue("eventrulelineid", evtRuleLine.getEvtLineId(), index);
            model.setValue("needskipzeroamt", evtRuleLine.isNeedSkipZeroAmt(), index);
            model.setValue("acctlinenote", ruleLine.getAcctLineNote(), index);
            model.setValue("accttrulelineid", ruleLine.getAcctLineId(), index);

        }
        // Builds the business dimension entry once, after all rows exist.
        FahAcctRuleUniversalUtil.buildBizDimEntry(this, ruleDto);
    }

    /**
     * Saves the grid of the previously shown purpose into the DTO, then caches the DTO. When there
     * is no previous purpose, which is the first display, nothing is saved or cached.
     */
    protected void cacheCurrentPage(FahAcctRuleUniversalDTO ruleDto, String selectEvtRuleId,
            String oldAcctPurpose) {
        if (StringUtils.isNotEmpty(oldAcctPurpose)) {
            IDataModel model = this.getView().getModel();
            // The cached purpose is a decimal string written by showDetailRuleData, so it parses
            // back to the same id.
            long oldId = Long.parseLong(oldAcctPurpose);
            // Snapshot of the current grid rows as the old purpose's rule detail.
            FahAcctRuleDetailInfo detailInfo =
                    FahAcctRuleUniversalUtil.convertAcctRuleDetailInfo(oldId, model);
            // If the event rule node has no rule info, nothing is merged, but the DTO is still
            // cached below.
            FahAcctRuleInfo ruleInfo = ruleDto.getEvtRuleInfos().get(selectEvtRuleId);
            if (null != ruleInfo) {
                for (Map.Entry<Long, FahAcctRuleDetailInfo> entry : ruleInfo.getAcctRuleDetailInfos()
                        .entrySet()) {
                    FahAcctRuleDetailInfo info = entry.getValue();
                    // The old purpose's own entry is skipped here because the snapshot replaces it
                    // below.
                    if (Objects.equals(info.getAcctPurposeId(), detailInfo.getAcctPurposeId())) {
                        continue;
                    }
                    List<FahAcctRuleLine> oldLines = info.getRuleLines();
                    List<FahAcctRuleLine> newLines = detailInfo.getRuleLines();
                    // A purpose with no lines is treated as having none, so the merge can create
                    // them.
                    if (null == oldLines) {
                        oldLines = new ArrayList<>(newLines.size());
                    }
                    // Other purposes are padded to the snapshot's line count so index pairing with
                    // event rule lines still holds. Example: the old purpose now has 3 rows and
                    // another has 2, so that one gets 3 merged lines. One with 3 or more is left
                    // unchanged.
                    if (oldLines.size() < newLines.size()) {
                        List<FahAcctRuleLine> mergedLines =
                                FahAcctRuleUniversalUtil.getMergedLines(newLines, oldLines);
                        info.setRuleLines(mergedLines);
                    }
                }
                // Replaces any earlier detail stored under the same purpose id.
                ruleInfo.getAcctRuleDetailInfos().put(detailInfo.getAcctPurposeId(), detailInfo);
                // The event rule lines are rebuilt from the model rows. They are shared by every
                // purpose of this node.
                FahAcctRuleUniversalUtil.convertToEvtRuleLines(model, ruleInfo);
            }
            cacheAcctRuleDto(ruleDto);
        }
    }

}
