/*
 * Static helpers behind the accounting-rule editing form. They move rule data between the form
 * model and an in-memory FahAcctRuleUniversalDTO. For each event rule, that DTO holds a list of
 * event lines and, per accounting purpose, a parallel list of accounting lines, plus one shared
 * map of dynamic extract-field values keyed by id. Row i of the grid entryentity, event line i and
 * accounting line i of every purpose describe the same line, and insert, copy, delete and batch
 * fill all keep that alignment. A second grid, bizdimentry, shows the business dimensions of each
 * event line and is drawn from page-cache entries that must be cached first. Other helpers open
 * related lists and dialogs, build combo choices from bill metadata, and keep the rule tree nodes
 * in step with cached rule headers.
 */
package kd.fi.v2.fah.formplugin.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.FahDB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.event.DataFieldEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahCpEvtRuleDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahDynamicExtractFieldUtil;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahRuleBatchFillFieldEnum;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.formplugin.eventcenter.FahAcctRuleUniversalPlugin;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Holds only static methods and keeps no state of its own; every method reads or writes the form
 * model, page cache or DTO passed in by the caller.
 */
public class FahAcctRuleUniversalUtil {

    /**
     * Builds the accounting-rule detail for one accounting purpose from the current form. Header
     * references come from hidden id fields, and each row of entryentity becomes one
     * FahAcctRuleLine in row order through convertToLine. A group or public-info id that is
     * missing or 0 is replaced by a freshly generated one, so the detail always carries non-zero
     * keys.
     */
    public static FahAcctRuleDetailInfo convertAcctRuleDetailInfo(long acctPurposeId, IDataModel model) {

        FahAcctRuleDetailInfo detailInfo = new FahAcctRuleDetailInfo();
        detailInfo.setAcctPurposeId(acctPurposeId);
        Long acctGroupId = FahFormUtils.getLongValue(model, "acctgroupid");
        // Null and 0 both count as unassigned. The generated id is not written back to the model,
        // so on a form whose field is still empty, every call yields a different id.
        if (null == acctGroupId || 0 == acctGroupId) {
            acctGroupId = DB.genLongId("t_fah_evt_acctgroup");
        }
        detailInfo.setAcctGroupId(acctGroupId);
        Long acctPublicInfoId = FahFormUtils.getLongValue(model, "acctpublicinfoid");
        if (null == acctPublicInfoId || 0 == acctPublicInfoId) {
            acctPublicInfoId = DB.genLongId("t_fah_evt_acctPublicInfo");
        }

        detailInfo.setAcctPublicInfoId(acctPublicInfoId);
        detailInfo.setVoucherType(FahFormUtils.getLongValue(model, "vouchertypeid"));
        detailInfo.setVchCreator(FahFormUtils.getLongValue(model, "fcreatorid"));
        detailInfo.setAttachment(FahFormUtils.getLongValue(model, "attachmentid"));
        detailInfo.setReferenceInformation(FahFormUtils.getLongValue(model, "referenceinformationid"));
        detailInfo.setExtendField(FahFormUtils.getLongValue(model, "extendfieldid"));
        detailInfo.setGroupMergeRule(FahFormUtils.getLongValue(model, "groupmergerule_id"));
        detailInfo.setAcctOrgMappingId(FahFormUtils.getLongValue(model, "orgmappingid"));
        detailInfo.setAcctOrgType(ObjectConverterFactory.getString(model.getValue("orgruletype")));
        detailInfo.setAcctPurposeNote((String) model.getValue("acctpurnote"));
        // Grid row order fixes line order, and an empty grid gives an empty line list.
        DynamicObjectCollection entity = model.getEntryEntity("entryentity");
        List<FahAcctRuleLine> ruleLines = new ArrayList(entity.size());
        for (DynamicObject row : entity) {
            FahAcctRuleLine line = convertToLine(row);
            ruleLines.add(line);
        }
        detailInfo.setRuleLines(ruleLines);
        return detailInfo;
    }

    public static void convertToEvtRuleLines(IDataModel model, FahAcctRuleInfo ruleInfo) {
        DynamicObjectCollection entity = model.getEntryEntity("entryentity");
        int i = 0;
        List<FahEvtRuleLine> lines = new ArrayList(entity.size());
        for (DynamicObject row : entity) {
            FahEvtRuleLine line = new FahEvtRuleLine(i + 1);
            long evtLineId = row.getLong("eventrulelineid");
            if (0 == evtLineId) {
                evtLineId = DB.genLongId("t_fah_evtline_gen_rule");
            }
            line.setEvtLineId(evtLineId);
            line.setLineType(row.getLong("entry_linetype_id"));
            line.setNeedSkipZeroAmt(row.getBoolean("needskipzeroamt"));

            line.setAmountOriginal(row.getLong("entry_amountid"));
            line.setAmount1(row.getLong("entry_amountid1"));
            line.setAmount2(row.getLong("entry_amountid2"));
            line.setAmount3(row.getLong("entry_amountid3"));
            line.setAmount4(row.getLong("entry_amountid4"));
            line.setCurrencyOriginal(row.getLong("entry_currencyid"));
            line.setCurrency1(row.getLong("entry_currencyid1"));
            line.setCurrency2(row.getLong("entry_currencyid2"));
            line.setCurrency3(row.getLong("entry_currencyid3"));
            line.setCurrency4(row.getLong("entry_currencyid4"));
            line.setEntryCondition(row.getLong("entry_conditionid"));
            line.setBizDimGrpId(row.getLong("bizdim_id"));
            line.setRelation(row.getString("relation"));

            // relation_data holds the JSON list that setRelation writes. Blank text leaves the
            // line's relation list as constructed.
            String relationData = row.getString("relation_data");
            if (StringUtils.isNotBlank(relationData)) {
                line.setRelationDetailsDtoList(SerializationUtils.fromJsonStringToList(relationData, EvtRuleRelationDetailsDto.class));
            }

            // Precondition: bizdimentry must have a row at every index used in entryentity,
            // because row i of one grid is read for line i of the other.
            DynamicObjectCollection bizDimEntry = model.getEntryEntity("bizdimentry");
            if (null != bizDimEntry) {
                Long bizDimGrpId = line.getBizDimGrpId();
                if (null != bizDimGrpId && 0 != bizDimGrpId) {
                    // The group's dimensions are queried again for every line with a non-zero
                    // group, so each line receives its own FahEvtLineBizDim objects. A line whose
                    // group is null or 0 gets no dimensions.
                    Map<Long, FahEvtLineBizDim> bizDimMap = FahAcctRuleUniversalDao.queryBizDimFromDimGrpEn(bizDimGrpId);
                    if (!bizDimMap.isEmpty()) {
                        DynamicObject bizDimEntryLine = (DynamicObject) bizDimEntry.get(i);
                        for (FahEvtLineBizDim bizDim : bizDimMap.values()) {
                            // Value columns are named biz_val_ followed by the flex field. For
                            // example, flex field f3 is read from column biz_val_f3 of the same
                            // row.
                            bizDim.setCustomValId(bizDimEntryLine.getLong("biz_val_" + bizDim.getFlexFiled()));
                            line.addBizDimGrp(bizDim);
                        }
                    }
                }
            }
            lines.add(line);
            i++;
        }
        ruleInfo.setEvtRuleLines(lines);
    }

    /**
     * Copies one entryentity row into an accounting line. Each *id column holds the id of a
     * dynamic extract-field value, while cashflowitem, otherfield and acctlinenote are plain text.
     * The line number comes from the row's seq, and a row without accttrulelineid is given a
     * generated id, so a line built from a new row never has id 0.
     */
    public static FahAcctRuleLine convertToLine(DynamicObject row) {
        FahAcctRuleLine line = new FahAcctRuleLine(row.getInt("seq"));
        line.setDc(row.getString("dc"));
        line.setAmountLocal(row.getLong("amount_baseid"));
        line.setCurrencyLocal(row.getLong("currencyid"));
        line.setExchangeRate(row.getLong("exchangerateid"));
        line.setAccount(row.getLong("accountid"));
        line.setAssgrp(row.getLong("assgrpid"));
        line.setSummary(row.getLong("summaryid"));
        line.setCashflowitem(row.getString("cashflowitem"));
        line.setCashflowItemId(row.getLong("cashflowitemid"));
        line.setCashflowSupItemId(row.getLong("cashflowsupitemid"));
        line.setCashflowItemAssgrpId(row.getLong("cashflowitemassgrpid"));
        line.setOtherfield(row.getString("otherfield"));
        line.setQuantity(row.getLong("quantityid"));
        line.setMeasurement(row.getLong("measurementid"));
        line.setUnitprice(row.getLong("unitpriceid"));
        line.setBiznumber(row.getLong("biznumberid"));
        line.setExpiredate(row.getLong("expiredateid"));
        line.setEbizdate(row.getLong("ebizdateid"));
        line.setLineExtendField(row.getLong("lineextendfieldid"));
        line.setComassist(row.getLong("comassistid"));
        line.setNeedMerge(row.getBoolean("isneedmerge"));
        line.setAmountReverse(row.getBoolean("amountreverse"));
        line.setEntryDcReverse(row.getBoolean("entrydcreverse"));
        line.setAcctLineNote(row.getString("acctlinenote"));
        long acctLineId = row.getLong("accttrulelineid");
        if (0 == acctLineId) {
            acctLineId = DB.genLongId("t_fah_evt_acctPublicInfo");
        }
        line.setAcctLineId(acctLineId);
        return line;
    }

    /**
     * Maps an id column key to its display column key. A key ending in id loses its last two
     * characters, so amount_baseid becomes amount_base. Numbered keys starting with entry_amount
     * or entry_currency do not end in id and fall through to the second rule, which deletes every
     * occurrence of id, so entry_amountid1 becomes entry_amount1. Null and other keys pass through
     * unchanged.
     */
    public static String removeSuffixId(String str) {
        if (str != null && str.endsWith("id")) {
            return str.substring(0, str.length() - 2);
        }
        // Order matters: entry_amountid and entry_currencyid already match the first rule, so only
        // the numbered variants such as entry_currencyid2 reach this branch.
        if (str != null && (str.startsWith("entry_amount") || str.startsWith("entry_currency"))) {
            return str.replace("id", "");
        }
        return str;
    }

    //查询billstatus字段
    public static List<ComboItem> buildBillStatusField(String billEntityNumber) {
        // Lists the bill's header-level combo and boolean fields as choices, with the display name
        // as caption and the field key as value. The main entity's own name is first removed from
        // the entity map. The parent check below therefore skips every field that lives on any
        // entry or sub-entry and keeps only fields whose parent is the main entity.
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        Map<String, EntityType> allEntities = billMainType.getAllEntities();
        allEntities.remove(billEntityNumber);
        Map<String, IDataEntityProperty> allFields = billMainType.getAllFields();
        List<ComboItem> items = new ArrayList<>();
        allFields.forEach((key, value) -> {
                    //跳过子单据体上的字段
                    if (!allEntities.containsKey(value.getParent().getName())) {
                        if (value instanceof ComboProp || value instanceof BooleanProp) {
                            //描述为空的字段不需要
                            if (StringUtils.isNotEmptyEx(value.getAlias())) {
                                ComboItem comboItem = new ComboItem(value.getDisplayName(), key);
                                items.add(comboItem);
                            }
                        }
                    }
                }
        );
        return items;
    }

    //根据字段generate相关的字段值
    public static List<ComboItem> buildSrcBillStatus(String billNumber, String field) {
        // Returns the selectable values of one field. Each option of a combo field keeps its own
        // name and value, and a boolean field yields exactly two items, valued 1 and 0. Any other
        // field type, a field not found, or a blank or unknown bill gives an empty list. Every
        // return is a fresh mutable list.
        if (billNumber == null || billNumber.isEmpty()) {
            return new ArrayList<>();
        }
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
        if (billMainType == null) {
            return new ArrayList<>();
        }
        List<ComboItem> items = new ArrayList<>();
        DynamicProperty property = billMainType.getProperty(field);
        if(property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            for (ValueMapItem item : prop.getComboItems()) {
                ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
                items.add(comboItem);
            }
        }else if(property instanceof BooleanProp){
            ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("是", "FahRegBillEdit_2", "fi-ai-formplugin")),"1");
            items.add(comboItem);
            comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("否", "FahRegBillEdit_3", "fi-ai-formplugin")),"0");
            items.add(comboItem);
        }
        return items;
    }

    /**
     * Opens, in a new main tab, the event-rule list restricted by link query to the rule ids found
     * for the bill type, with both filter panels hidden. When the query returns no ids, nothing
     * opens.
     */
    public static void showEvtRuleList(IFormView view, String billType) {
        List<Long> ids = FahAcctRuleUniversalDao.queryEvtRuleIds(billType);
        if (ids.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fah_evt_gen_rule");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        for (Long pkid : ids) {
            showParameter.addLinkQueryPkId(pkid);
        }
        view.showForm(showParameter);
    }

    /**
     * Same flow as showEvtRuleList, but against the accounting-rule ids and the fah_acctrule list.
     */
    public static void showAcctRuleList(IFormView view, String billType) {
        List<Long> ids = FahAcctRuleUniversalDao.queryAcctRuleIds(billType);
        if (ids.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fah_acctrule");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        for (Long pkid : ids) {
            showParameter.addLinkQueryPkId(pkid);
        }
        view.showForm(showParameter);
    }

    /**
     * Unlike the two list openers above, no ids are linked. The id query only decides whether to
     * open at all. The list filter parameter is cleared and param_clear_filter is set, and the
     * bill type is left in the calling view's page cache under param_billtype.
     */
    public static void showDispSchemeList(IFormView view, String billType) {
        List<Long> ids = FahAcctRuleUniversalDao.queryDispSchemeIds(billType);
        if (ids.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fah_evt_dispatch_scheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setListFilterParameter(null);
        showParameter.setCustomParam("param_clear_filter", Boolean.TRUE);
        view.getPageCache().put("param_billtype", billType);
        view.showForm(showParameter);
    }

    /**
     * Drops rule data held for a tree node, then purges every dynamic value the dropped parts
     * referenced. With an accounting purpose id, only that purpose's detail is removed and the
     * event rule stays. With null, all purposes' details, the event lines' own values and the rule
     * entry itself are removed. An unknown node id changes nothing.
     */
    public static void removeDynVals(String focusNodeId, Long accountPurposeId, FahAcctRuleUniversalDTO ruleDto) {
        FahAcctRuleInfo ruleInfo = ruleDto.getEvtRuleInfos().get(focusNodeId);
        if (null != ruleInfo) {
            // A set, so an id referenced from several fields is collected and removed once.
            Set<Long> dynValIds = new HashSet<>(16);
            Map<Long, FahAcctRuleDetailInfo> detailInfos = ruleInfo.getAcctRuleDetailInfos();
            if (null != accountPurposeId) {
                FahAcctRuleDetailInfo detailInfo = detailInfos.get(accountPurposeId);
                if (null != detailInfo) {
                    collectDynValData(detailInfo, dynValIds);
                    ruleDto.getEvtRuleInfos().get(focusNodeId).getAcctRuleDetailInfos().remove(accountPurposeId);
                }
            } else {
                for (FahAcctRuleDetailInfo detailInfo : detailInfos.values()) {
                    collectDynValData(detailInfo, dynValIds);
                }
                collectEvtDynData(ruleInfo, dynValIds);
                ruleDto.getEvtRuleInfos().remove(focusNodeId);
            }
            for (Long dynValId : dynValIds) {
                ruleDto.getDynFieldData().remove(dynValId);
            }
        }
    }

    /**
     * Gathers the non-zero dynamic-value ids of one purpose's detail: six header-level references
     * plus, through collectLineField, every per-line reference. Event-line values are not included
     * here; collectEvtDynData adds those.
     */
    public static void collectDynValData(FahAcctRuleDetailInfo detailInfo, Set<Long> dynValIds) {
        addDynVal(dynValIds, detailInfo.getVoucherType());
        addDynVal(dynValIds, detailInfo.getVchCreator());
        addDynVal(dynValIds, detailInfo.getAttachment());
        addDynVal(dynValIds, detailInfo.getReferenceInformation());
        addDynVal(dynValIds, detailInfo.getExtendField());
        addDynVal(dynValIds, detailInfo.getAcctOrgMappingId());
        for (FahAcctRuleLine line : detailInfo.getRuleLines()) {
            collectLineField(dynValIds, line);
        }
    }

    /**
     * Adds the seventeen dynamic-value id fields of an accounting line. Text fields such as
     * cashflowitem and otherfield are not ids and are left out. A null line adds nothing.
     */
    public static void collectLineField(Set<Long> dynValIds, FahAcctRuleLine line) {
        if (null == line) {
            return;
        }
        addDynVal(dynValIds, line.getAmountLocal());
        addDynVal(dynValIds, line.getCurrencyLocal());
        addDynVal(dynValIds, line.getExchangeRate());
        addDynVal(dynValIds, line.getAccount());
        addDynVal(dynValIds, line.getAssgrp());
        addDynVal(dynValIds, line.getSummary());
        addDynVal(dynValIds, line.getCashflowItemId());
        addDynVal(dynValIds, line.getCashflowSupItemId());
        addDynVal(dynValIds, line.getCashflowItemAssgrpId());
        addDynVal(dynValIds, line.getQuantity());
        addDynVal(dynValIds, line.getMeasurement());
        addDynVal(dynValIds, line.getUnitprice());
        addDynVal(dynValIds, line.getBiznumber());
        addDynVal(dynValIds, line.getExpiredate());
        addDynVal(dynValIds, line.getEbizdate());
        addDynVal(dynValIds, line.getLineExtendField());
        addDynVal(dynValIds, line.getComassist());
    }

    /**
     * Returns an accounting line to its blank state. The direction is cleared, every dynamic-value
     * reference is set to 0 (which addDynVal treats as unset), merging is switched on and both
     * reverse flags are switched off. The line number and acctLineId are kept, so the line stays
     * in its slot.
     */
    public static void resetLineField(FahAcctRuleLine line) {
        if (null == line) {
            return;
        }
        line.setDc(null);
        line.setAmountLocal(0L);
        line.setCurrencyLocal(0L);
        line.setExchangeRate(0L);
        line.setAccount(0L);
        line.setAssgrp(0L);
        line.setSummary(0L);
        line.setCashflowItemId(0L);
        line.setCashflowSupItemId(0L);
        line.setCashflowItemAssgrpId(0L);
        line.setQuantity(0L);
        line.setMeasurement(0L);
        line.setUnitprice(0L);
        line.setBiznumber(0L);
        line.setExpiredate(0L);
        line.setEbizdate(0L);
        line.setLineExtendField(0L);
        line.setComassist(0L);
        line.setNeedMerge(true);
        line.setAmountReverse(false);
        line.setEntryDcReverse(false);
    }

    /**
     * Grid counterpart of resetLineField for one entryentity row: each display column is set to
     * null and each *id column to 0, with the same defaults for the three flags. Keep the two in
     * step, because a field reset here but not on the line would come back when setRuleEntryLine
     * redraws the row from the line.
     */
    public static void resetAcctFieldOfModel(IDataModel model, int rowIdx) {
        model.setValue("dc", null, rowIdx);
        model.setValue("amount_base", null, rowIdx);
        model.setValue("amount_baseid", 0L, rowIdx);
        model.setValue("currencyid", 0L, rowIdx);
        model.setValue("exchangerateid", 0L, rowIdx);
        model.setValue("account", null, rowIdx);
        model.setValue("accountid", 0L, rowIdx);
        model.setValue("assgrp", null, rowIdx);
        model.setValue("assgrpid", 0L, rowIdx);
        model.setValue("summary", null, rowIdx);
        model.setValue("summaryid", 0L, rowIdx);
        model.setValue("cashflowitem", null, rowIdx);
        model.setValue("cashflowmainitem", null, rowIdx);
        model.setValue("cashflowitemid", 0L, rowIdx);
        model.setValue("cashflowsupitem", null, rowIdx);
        model.setValue("cashflowsupitemid", 0L, rowIdx);
        model.setValue("cashflowitemassgrp", null, rowIdx);
        model.setValue("cashflowitemassgrpid", 0L, rowIdx);
        model.setValue("otherfield", null, rowIdx);
        model.setValue("quantity", null, rowIdx);
        model.setValue("quantityid", 0L, rowIdx);
        model.setValue("measurement", null, rowIdx);
        model.setValue("measurementid", 0L, rowIdx);
        model.setValue("unitprice", null, rowIdx);
        model.setValue("unitpriceid", 0L, rowIdx);
        model.setValue("biznumber", null, rowIdx);
        model.setValue("biznumberid", 0L, rowIdx);
        model.setValue("expiredate", null, rowIdx);
        model.setValue("expiredateid", 0L, rowIdx);
        model.setValue("ebizdate", null, rowIdx);
        model.setValue("ebizdateid", 0L, rowIdx);
        model.setValue("lineextendfield", null, rowIdx);
        model.setValue("lineextendfieldid", 0L, rowIdx);
        model.setValue("comassist", null, rowIdx);
        model.setValue("comassistid", 0L, rowIdx);
        model.setValue("isneedmerge", true, rowIdx);
        model.setValue("amountreverse", false, rowIdx);
        model.setValue("entrydcreverse", false, rowIdx);
    }

    /**
     * Adds the ids held by every event line: five amounts, five currencies, the entry condition
     * and the custom value of each business dimension. A null or empty line list adds nothing.
     */
    public static void collectEvtDynData(FahAcctRuleInfo ruleInfo, Set<Long> dynValIds) {
        List<FahEvtRuleLine> evtRuleLines = ruleInfo.getEvtRuleLines();
        if (evtRuleLines == null || evtRuleLines.isEmpty()) {
            return;
        }
        for (FahEvtRuleLine line : evtRuleLines) {
            addDynVal(dynValIds, line.getAmountOriginal());
            addDynVal(dynValIds, line.getAmount1());
            addDynVal(dynValIds, line.getAmount2());
            addDynVal(dynValIds, line.getAmount3());
            addDynVal(dynValIds, line.getAmount4());
            addDynVal(dynValIds, line.getCurrencyOriginal());
            addDynVal(dynValIds, line.getCurrency1());
            addDynVal(dynValIds, line.getCurrency2());
            addDynVal(dynValIds, line.getCurrency3());
            addDynVal(dynValIds, line.getCurrency4());
            addDynVal(dynValIds, line.getEntryCondition());
            if (!CollectionUtils.isEmpty(line.getBizDimGrp())) {
                for (FahEvtLineBizDim bizDim : line.getBizDimGrp().values()) {
                    addDynVal(dynValIds, bizDim.getCustomValId());
                }
            }
        }
    }

    /**
     * Null and 0 both mean that no value is configured, so neither ever enters the set.
     */
    private static void addDynVal(Set<Long> set, Long valId) {
        if (null != valId && 0 != valId) {
            set.add(valId);
        }
    }

    /**
     * Builds one fresh, empty line for each non-null entry of newLines. Each line is numbered by
     * the position of that entry in newLines, not by its position in the result: newLines [a,
     * null, b] gives lines numbered 1 and 3. Nothing from either input line is copied into the
     * result.
     */
    public static List<FahAcctRuleLine> getMergedLines(List<FahAcctRuleLine> newLines, List<FahAcctRuleLine> oldLines) {
        List<FahAcctRuleLine> mergedLines = new ArrayList(newLines.size());
        for (int i = 0; i < newLines.size(); i++) {
            FahAcctRuleLine ruleLine = newLines.get(i);
            if (ruleLine != null) {
                FahAcctRuleLine newLine = new FahAcctRuleLine(i + 1);
                mergedLines.add(newLine);
            }
        }
        return mergedLines;
    }

    /**
     * Prepares the dynamic bizdimentry grid, only for a record whose primary key is not 0. It
     * loads every configured business dimension, builds one grid element per dimension, and stores
     * both the dimension fields and the entry element in the page cache. Later helpers read these
     * cached pieces, so this must run before them for them to find anything.
     */
    public static void createAndCacheEntryAp(IFormView view, IPageCache pageCache) {
        Long pk = FahFormUtils.getPKId(view);
        if (pk != 0L) {
            List<AsstactType> allBizDims = FahAcctRuleUniversalDao.getAllCfgBizDim();
            List<Element> bizDimEntryElements = FahAcctRuleUniversalDataUtil.getElements(allBizDims);
            EntryElement entryElement = new EntryElement("bizdimentry");
            entryElement.setItems(bizDimEntryElements);
            // With paging off, all grid rows sit on one page, which keeps grid row indexes equal
            // to event-line indexes.
            entryElement.setSplitPage(false);
            FahAcctRuleUniversalDataUtil.cacheAllBizDimFld(pageCache, allBizDims);
            FahAcctRuleUniversalDataUtil.cacheEntryElement(pageCache, entryElement);
        }
    }

    /**
     * Registers the cached entry element's properties on the bizdimentry entry type of the newly
     * built main entity type. The entry type and the cached element are both used without null
     * checks, so the form must define bizdimentry and createAndCacheEntryAp must already have
     * cached the element.
     */
    public static void registerEntryProp(IPageCache cache, MainEntityType newMainType) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("bizdimentry");
        EntryElement entryElement = FahAcctRuleUniversalDataUtil.getEntryElement(cache);
        entryElement.registerEntryProp(entryType);
    }

    /**
     * Supplies controls for the dynamic grid. A key matching a cached element item gets that
     * item's control, the key bizdimentry gets the grid control itself, and any other key leaves
     * the event unchanged. Item lookup comes first, so an item keyed bizdimentry would win over
     * the grid.
     */
    public static void onGetBizDimControls(IFormView view, IDataModel model, IPageCache cache, OnGetControlArgs e) {
        String key = e.getKey();
        Element entryElementItem = FahAcctRuleUniversalDataUtil.getEntryElementItem(cache, key);
        if (entryElementItem != null) {
            Control control = entryElementItem.getControl(view);
            e.setControl(control);
        } else if ("bizdimentry".equals(key)) {
            EntryElement entryElement = FahAcctRuleUniversalDataUtil.getEntryElement(cache);
            if (entryElement != null) {
                Control control = entryElement.getControl(view);
                e.setControl(control);
            }
        }
    }

    /**
     * Visible columns are the three fixed ones (line type, source entry and dimension group) plus
     * every description field used by the current rule's lines.
     */
    private static Set<String> getShowDimFld(FahAcctRuleInfo acctRuleInfo) {
        Set<String> showFld = new HashSet<>(16);
        showFld.add("bizevtlinetype");
        showFld.add("bizsrcentry");
        showFld.add("bizbizdimgrp");
        Set<String> curPageAllBizDimFld = FahAcctRuleUniversalDataUtil.getCurPageAllBizDimDescFld(acctRuleInfo.getEvtRuleLines());
        showFld.addAll(curPageAllBizDimFld);
        return showFld;
    }

    /**
     * Hidden columns are all cached dimension description fields minus the visible ones.
     */
    private static Set<String> getNotShowDimFld(IPageCache pageCache, Set<String> showFld) {
        Set<String> allBizDimFld = FahAcctRuleUniversalDataUtil.getAllBizDimDescFld(pageCache);
        allBizDimFld.removeAll(showFld);
        return allBizDimFld;
    }

    /**
     * Shows the columns the current rule uses, hides the rest, then builds the grid from the
     * cached entry element. An empty set skips its setVisible call.
     */
    public static void initBizDimEntryAp(IFormView view, IDataModel model, IPageCache pageCache, String srcBillNumber, FahAcctRuleInfo acctRuleInfo) {
        Set<String> showFld = getShowDimFld(acctRuleInfo);
        Set<String> notShowFld = getNotShowDimFld(pageCache, showFld);
        if (!showFld.isEmpty()) {
            view.setVisible(Boolean.TRUE, showFld.toArray(new String[0]));
        }
        if (!notShowFld.isEmpty()) {
            view.setVisible(Boolean.FALSE, notShowFld.toArray(new String[0]));
        }
        EntryElement entryElement = FahAcctRuleUniversalDataUtil.getEntryElement(pageCache);
        entryElement.build(view);
    }

    /**
     * Redraws bizdimentry from scratch between beginInit and endInit. All rows are deleted, one
     * row is created per event line, and row i is filled from event line i. Every description
     * field used anywhere on the page is first set to '-' and locked. Then only the dimensions in
     * the line's own group are cleared or filled and unlocked, so a column missing from a line's
     * group stays '-' and read-only.
     */
    public static void initBizDimEntryValue(IFormView view, IDataModel model, IPageCache pageCache, String srcBillNumber, FahAcctRuleInfo acctRuleInfo, Map<Long, DynamicExtractFieldValueSetData> dynFldMap, Map<Integer, String> allAmtEntryNumber) {
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        model.beginInit();
        model.deleteEntryData("bizdimentry");
        model.batchCreateNewEntryRow("bizdimentry", evtRuleLines.size());
        Set<String> allBizDimDescFld = FahAcctRuleUniversalDataUtil.getCurPageAllBizDimDescFld(evtRuleLines);
        int i = 0;
        for (FahEvtRuleLine evtRuleLine : evtRuleLines) {
            model.setValue("bizevtlinetype", evtRuleLine.getLineType(), i);
            // The source entry name comes from allAmtEntryNumber, keyed by row index. A row
            // without an original amount gets null.
            String amtEntryName = allAmtEntryNumber.get(i);
            model.setValue("bizsrcentry", amtEntryName, i);
            model.setValue("bizbizdimgrp", evtRuleLine.getBizDimGrpId(), i);

            //所有的业务维度控件默认锁定，必备维度解锁
            for (String descFld : allBizDimDescFld) {
                model.setValue(descFld, "-", i);
                view.setEnable(false, i, descFld);
            }

            Collection<FahEvtLineBizDim> bizDimGrp = evtRuleLine.getBizDimGrp().values();
            for (FahEvtLineBizDim bizDim : bizDimGrp) {
                String fldValNumber = "biz_val_" + bizDim.getFlexFiled();
                String fldNumber = "biz_desc_" + bizDim.getFlexFiled();

                Long customVal = bizDim.getCustomValId();
                // A null or 0 custom value means the dimension is not configured, so both the id
                // cell and the text cell are emptied.
                if (customVal == null || customVal == 0) {
                    model.setValue(fldValNumber, null, i);
                    model.setValue(fldNumber, null, i);
                } else {
                    model.setValue(fldValNumber, customVal, i);

                    // Display text comes from the first value set of the stored dynamic value.
                    // When there is no stored value, the text cell keeps the '-' written above
                    // while the id is still set.
                    DynamicExtractFieldValueSet valueSet = Optional
                            .ofNullable(dynFldMap.get(customVal))
                            .map(DynamicExtractFieldValueSetData::getFieldValueSetList)
                            .map(list -> list.get(0))
                            .orElse(null);

                    if (valueSet != null) {
                        String showName = ExtractFieldUtils.genDynFldCfgDisplayName(valueSet, srcBillNumber);
                        model.setValue(fldNumber, showName, i);
                    }
                }

                //必备维度控件解锁
                view.setEnable(true, i, fldNumber);
            }
            i++;
        }
        model.endInit();
    }

    /**
     * Caches each dimension of each event line under its line type, group id and description
     * field. showClickBizDimValForm looks dimensions up by the same three values, so a dimension
     * missing from this cache makes that dialog refuse to open.
     */
    public static void cacheCurEvtRuleBizDim(IPageCache pageCache, FahAcctRuleInfo acctRuleInfo) {
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        for (FahEvtRuleLine evtRuleLine : evtRuleLines) {
            Collection<FahEvtLineBizDim> bizDimGrp = evtRuleLine.getBizDimGrp().values();
            for (FahEvtLineBizDim bizDim : bizDimGrp) {
                String fldNumber = "biz_desc_" + bizDim.getFlexFiled();
                FahAcctRuleUniversalDataUtil.cacheBizDim(pageCache, evtRuleLine.getLineType(), evtRuleLine.getBizDimGrpId(), fldNumber, bizDim);
            }
        }
    }

    /**
     * Refreshes the whole bizdimentry grid for the event rule selected on the form. With no rule
     * data or no event lines, the grid is simply emptied. Otherwise the steps run in this order:
     * cache dimensions, fill values, set column visibility and build the grid, then push the grid
     * to the client. copyEntryRow and both fill-by helpers call this after they change lines.
     */
    public static void buildBizDimEntry(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();

        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        // Rules are keyed in the DTO by the rule id as a string, so the Long is converted first.
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        if (acctRuleInfo == null ||
                acctRuleInfo.getEvtRuleLines() == null ||
                acctRuleInfo.getEvtRuleLines().isEmpty()) {
            model.deleteEntryData("bizdimentry");
            return;
        }

        String srcBillNumber = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        Map<Long, DynamicExtractFieldValueSetData> dynFldMap = acctRuleDto.getDynFieldData();
        cacheCurEvtRuleBizDim(pageCache, acctRuleInfo);

        Map<Integer, String> allAmtEntryNumber = FahAcctRuleUniversalAmtUtil.getAllAmtEntryNumber(plugin, acctRuleDto);
        initBizDimEntryValue(view, model, pageCache, srcBillNumber, acctRuleInfo, dynFldMap, allAmtEntryNumber);
        initBizDimEntryAp(view, model, pageCache, srcBillNumber, acctRuleInfo);

        view.updateView("bizdimentry");
    }

    /**
     * Opens the dynamic extract-field dialog for one dimension cell of bizdimentry, where key is
     * the clicked description field. It stops with a tip when the row has no original amount,
     * because the amount's entry number is needed for the dialog inputs. It also stops when the
     * row's line type and group carry no such dimension. The dialog inputs are set as custom
     * parameters on the current view's show parameter, and key is recorded as CloseCallBackKey.
     */
    public static void showClickBizDimValForm(AbstractFormPlugin plugin, String key, String srcBillNumber, FahAcctRuleUniversalDTO acctRuleDto) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();

        int rowIndex = FahFormUtils.getEntryCurrentRow(model, "bizdimentry");
        String amtEntryNumber = FahAcctRuleUniversalAmtUtil.getAmountEntryNUmber(plugin, acctRuleDto, rowIndex, false);
        if (StringUtils.isEmpty(amtEntryNumber)) {
            // rowIndex is 0-based and the tip shows it 1-based, so row index 2 appears as row 3.
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$d行没有配置原币金额，不能配置业务维度。", "FahAcctRuleUniversalUtil_4", "fi-ai-formplugin"), rowIndex + 1));
            return;
        }
        Long lineTypeId = FahAcctRuleUniversalDataUtil.getLineTypeId(model, rowIndex);
        Long bizDimGrpId = FahAcctRuleUniversalDataUtil.getBizDimGrpId(model, rowIndex);
        FahEvtLineBizDim bizDim = FahAcctRuleUniversalDataUtil.getBizDim(pageCache, lineTypeId, bizDimGrpId, key);
        if (bizDim == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("事件行类型“%1$s”绑定的业务维度组合“%2$s”不存在当前维度，不能配置。", "FahAcctRuleUniversalUtil_3", "fi-ai-formplugin"), FahAcctRuleUniversalDataUtil.getLineTypeName(model, rowIndex), FahAcctRuleUniversalDataUtil.getBizDimGrpName(model, rowIndex)));
            return;
        }

        // The dimension's data type chooses the base property and whether mapping extraction is
        // offered. Type 1 uses the dimension's value source and type 2 its assistant type. Types 3
        // and 4 offer mapping with no base property, and any other type gets neither.
        String valueType = bizDim.getDataType();
        String basePropNumber = null;
        boolean mappingEnable = false;
        switch (valueType) {
            case "1":
                basePropNumber = bizDim.getValueSource();
                mappingEnable = true;
                break;
            case "2":
                basePropNumber = bizDim.getAssistantType();
                mappingEnable = true;
                break;
            case "3":
            case "4":
                mappingEnable = true;
                break;
        }
        String bizDimFld = FahAcctRuleUniversalDataUtil.getBizDimFldByDescFld(key);
        Long customVal = ObjectConverterFactory.getLong(model.getValue("biz_val_" + bizDimFld, rowIndex));
        // The same type string is parsed as a byte to look up the Java class the value must have.
        Class<?> dataType = DataFieldEnum.getAsstActTypeDataType(Byte.valueOf(valueType));
        DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam(basePropNumber, dataType, "fah_evt_gen_rule", "sub_customvalue", srcBillNumber, amtEntryNumber);
        view.getFormShowParameter().setCustomParam("param", JSON.toJSONString(param));

        Map<String, String> dynParams = ReferenceFieldUtil.createReferenceFieldParamV2(srcBillNumber, amtEntryNumber);
        // Only for the four listed types are the type code and base property added to dyn_param,
        // and function_ext restricted to the mapping mode.
        if (mappingEnable) {
            dynParams.put("BIZ_DIM_TYPE_VALUE_TYPE", valueType);
            dynParams.put("BIZ_DIM_TYPE_VALUE_TYPE_ID", basePropNumber);
            view.getFormShowParameter().setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.MAPPING)));
        }
        // The dialog caption is the dimension's name, loaded from ai_asstacttype by the dimension
        // id.
        DynamicObject bizDimDO = BusinessDataServiceHelper.loadSingleFromCache(bizDim.getBizDimId(), "ai_asstacttype", "id, name, number");
        dynParams.put("dyn_param_caption", bizDimDO.getString("name"));
        String refParam = SerializationUtils.toJsonString(dynParams);
        view.getFormShowParameter().setCustomParam("dyn_param", refParam);

        // An existing value is handed to the dialog. Before that, its first value set takes the
        // text currently shown in the cell as its show name.
        Map<Long, DynamicExtractFieldValueSetData> dynFieldValMap = acctRuleDto.getDynFieldData();
        DynamicExtractFieldValueSetData setData = dynFieldValMap.get(customVal);
        if (setData != null) {
            DynamicExtractFieldValueSet valueSet = setData.getFieldValueSetList().get(0);
            valueSet.setShowName((String) model.getValue(key));
        }

        view.getFormShowParameter().setCustomParam("CloseCallBackKey", key);
        EventRuleUtils.showDynamicExtractFieldForm(view, FahAcctRuleUniversalDataUtil.getEvtRuleId(model), plugin, "fah_evt_gen_rule", "sub_customvalue", srcBillNumber, amtEntryNumber, setData);
    }

    /**
     * Stores the dialog result for a dimension cell. actionId is the description field, and its
     * biz_val_ partner column holds the value id. The row's previous value is removed from the DTO
     * first. A returned value is then stored under its branch id and written to the id column and
     * to the dimension object. No result clears the id column and sets the dimension's custom
     * value to 0.
     */
    public static void callBackBizDimValForm(IDataModel model, String actionId, FahAcctRuleUniversalDTO acctRuleDto, String dynFldDesc, DynamicExtractFieldValueSetData data) {
        String bizDimFld = FahAcctRuleUniversalDataUtil.getBizDimFldByDescFld(actionId);
        String bizDimValFld = "biz_val_" + bizDimFld;
        // Blank description text leaves the cell text as it was.
        if (StringUtils.isNotEmpty(dynFldDesc)) {
            model.setValue(actionId, dynFldDesc);
        }
        int rowIndex = FahFormUtils.getEntryCurrentRow(model, "bizdimentry");
        // Read before the id column is overwritten below, so this is the previous value id, which
        // is the one removed.
        Long bizDimVal = FahAcctRuleUniversalDataUtil.getBizDimVal(model, rowIndex, actionId);
        acctRuleDto.removeDynFieldVal(bizDimVal);

        Long branchId = 0L;
        if (data != null) {
            branchId = data.getBranchId();
            acctRuleDto.putDynFieldVal(branchId, data);
            model.setValue(bizDimValFld, branchId);
        } else {
            model.setValue(bizDimValFld, null);
        }

        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        FahEvtLineBizDim bizDim = acctRuleDto.getBizDim(evtRuleId, rowIndex, bizDimFld);
        if (bizDim != null) {
            bizDim.setCustomValId(branchId);
        }

    }

    /**
     * Keeps the line lists in step after a row is added to entryentity. When the current row index
     * is at or past the end of the event lines, an empty event line numbered rowIndex + 1 is
     * appended, and each purpose's accounting lines are handled the same way. With three lines and
     * current row 3, a fourth line is added; current row 1 adds nothing. Unknown rule ids are
     * ignored.
     */
    public static void newEntryRuleLine(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto) {
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        int rowIndex = FahFormUtils.getEntryCurrentRow(model, "entryentity");
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        if (acctRuleInfo != null) {
            List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
            if (rowIndex >= evtRuleLines.size()) {
                FahEvtRuleLine evtRuleLine = new FahEvtRuleLine(rowIndex + 1);
                evtRuleLines.add(evtRuleLine);
            }
            Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
            Collection<FahAcctRuleDetailInfo> values = acctRuleDetailInfos.values();
            for (FahAcctRuleDetailInfo rule : values) {
                if (rowIndex >= rule.getRuleLines().size()) {
                    FahAcctRuleLine acctRuleLine = new FahAcctRuleLine(rowIndex + 1);
                    rule.addRuleLine(acctRuleLine);
                }
            }
        }
    }

    /**
     * Mirror of newEntryRuleLine. It removes the line at the current row index from the event
     * lines and from every purpose's accounting lines, each list only when it is long enough. The
     * current row must still point at the deleted row when this runs, because that index decides
     * which lines go.
     */
    public static void deleteEntryRuleLine(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto) {
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        int rowIndex = FahFormUtils.getEntryCurrentRow(model, "entryentity");
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        if (acctRuleInfo == null || null == acctRuleInfo.getAcctRuleDetailInfos()) {
            return;
        }
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        if (rowIndex < evtRuleLines.size()) {
            evtRuleLines.remove(rowIndex);
        }
        Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
        Collection<FahAcctRuleDetailInfo> values = acctRuleDetailInfos.values();
        for (FahAcctRuleDetailInfo rule : values) {
            if (rowIndex < rule.getRuleLines().size()) {
                rule.getRuleLines().remove(rowIndex);
            }
        }
    }

    /**
     * Reacts to a new event-line type on a row; the type's first configured dimension group
     * becomes the row's group. With no type (null or 0) or no group, the bizdim cell is cleared,
     * the line keeps the new type with group 0 and an empty dimension map, and null is returned.
     * Otherwise the line, appended if the row is new, gets the group and fresh dimensions only
     * when its type actually changed, and the rule info is returned.
     */
    public static FahAcctRuleInfo propChangedLineType(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto, int rowIndex, Long evtRuleId, Long newLineTypeId) {
        List<Long> bizDimGrpIds = newLineTypeId == null || newLineTypeId == 0 ? Collections.emptyList() : FahAcctRuleUniversalDao.queryBizDimGrpByLineType(Collections.singleton(newLineTypeId));
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        if (bizDimGrpIds.isEmpty()) {
            model.setValue("bizdim", null, rowIndex);
            if (acctRuleInfo != null) {
                // In this branch a row index past the end is ignored rather than appended.
                if (rowIndex < acctRuleInfo.getEvtRuleLines().size()) {
                    FahEvtRuleLine evtRuleLine = acctRuleInfo.getEvtRuleLines().get(rowIndex);
                    evtRuleLine.setLineType(newLineTypeId);
                    evtRuleLine.setBizDimGrpId(FahEventConstant.DEFAULT_LONG_ZERO);
                    evtRuleLine.setBizDimGrp(new LinkedHashMap(4));
                }
            }
            return null;
        }
        Long bizDimGrpId = bizDimGrpIds.get(0);
        if (acctRuleInfo != null) {
            List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
            FahEvtRuleLine evtRuleLine;
            if (rowIndex >= evtRuleLines.size()) {
                evtRuleLine = new FahEvtRuleLine(rowIndex + 1);
                evtRuleLines.add(evtRuleLine);
            } else {
                evtRuleLine = evtRuleLines.get(rowIndex);
            }

            if (!Objects.equals(evtRuleLine.getLineType(), newLineTypeId)) {
                evtRuleLine.setLineType(newLineTypeId);
                evtRuleLine.setBizDimGrpId(bizDimGrpId);
                // Each dimension read from the group configuration receives a new id from one
                // batch sized to the map, assigned in map iteration order. For three dimensions,
                // ids[0], ids[1] and ids[2] are used in turn.
                Map<Long, FahEvtLineBizDim> bizDimMap = FahAcctRuleUniversalDao.queryBizDimFromDimGrpEn(bizDimGrpId);
                long[] newEvtLineBizDimId = FahDB.genLongIds("t_fah_evtline_dimgrp_cfg", bizDimMap.size());
                int i = 0;
                for (FahEvtLineBizDim bizDim : bizDimMap.values()) {
                    bizDim.setId(newEvtLineBizDimId[i]);
                    evtRuleLine.addBizDimGrp(bizDim);
                    i++;
                }
            }

            // The bizdim cell is set even when the type did not change, so it always shows the
            // group of the current type.
            model.setValue("bizdim", bizDimGrpId, rowIndex);
        }

        return acctRuleInfo;
    }

    /**
     * When a dimension's description cell is emptied, the dimension's custom value becomes 0 and
     * its biz_val_ id column is cleared. A non-empty new value changes nothing here.
     */
    public static void propChangedBizDim(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto, String propName, Object newValue, Object oldValue, int rowIndex) {
        String bizDimFld = FahAcctRuleUniversalDataUtil.getBizDimFldByDescFld(propName);
        if (StringUtils.isEmpty(newValue)) {
            Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
            FahEvtLineBizDim bizDim = acctRuleDto.getBizDim(evtRuleId, rowIndex, bizDimFld);
            if (bizDim != null) {
                bizDim.setCustomValId(FahEventConstant.DEFAULT_LONG_ZERO);
            }
            model.setValue("biz_val_" + bizDimFld, null, rowIndex);
        }
    }

    /**
     * Reads the rule id passed to the form in the custom parameter param_even_rule_id, converted
     * to a string.
     */
    public static String getEvtRuleIdFromParam(IFormView view) {
        Object customParam = view.getFormShowParameter().getCustomParam("param_even_rule_id");
        return ObjectConverterFactory.getString(customParam);
    }

    /**
     * Depth-first search under root for the node whose id equals evtId. The first match in child
     * order wins, and null means there is no match. Null children are skipped, and evtId must not
     * be null because equals is called on it.
     */
    public static TreeNode findEvtNode(TreeNode root, String evtId) {
        for (TreeNode node : root.getChildren()) {
            if (node != null) {
                if (evtId.equals(node.getId())) {
                    return node;
                }
                if (node.getChildren() != null) {
                    TreeNode ret = findEvtNode(node, evtId);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the copy-rule dialog modally, passing the cached header of the rule as JSON under
     * cpEvtRule. When the dialog closes, the plugin receives the btn_copy callback.
     */
    public static void showCPEvtRuleForm(AbstractFormPlugin plugin, Long evtRuleId) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        FahEvtRuleDynDTO evtRuleDynCache = FahAcctRuleUniversalDataUtil.getEvtRuleDynCache(pageCache, String.valueOf(evtRuleId));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_cp_evt_rule");
        param.setCustomParam("cpEvtRule", FahSerializeHelper.toJsonString(evtRuleDynCache));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, "btn_copy"));
        view.showForm(param);
    }

    /**
     * Creates one copy of the source rule per requested number and name, passing the shared value
     * map to copy, and adds each copy to the DTO. The new id and enable state are written back
     * into each request entry. The source rule must be present in the DTO, because copy is called
     * on it directly.
     */
    public static void copyEvtRule(FahAcctRuleUniversalDTO acctRuleDto, FahCpEvtRuleDTO fahCpEvtRuleDTO) {
        Long cpRuleId = fahCpEvtRuleDTO.getCpRuleId();
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(cpRuleId));
        for (FahEvtRuleDynDTO cpInfo : fahCpEvtRuleDTO.getNewRuleNumberName()) {
            // The new name is serialized to JSON before it is handed to copy.
            FahAcctRuleInfo newAcctRuleInfo = acctRuleInfo.copy(acctRuleDto.getDynFieldData(), cpInfo.getNumber(), FahSerializeHelper.toJsonString(cpInfo.getName()));
            acctRuleDto.putEvtRuleInfos(newAcctRuleInfo);
            cpInfo.setId(newAcctRuleInfo.getEvtRuleId());
            cpInfo.setEnable(newAcctRuleInfo.isEvtEnable());
        }
    }

    /**
     * Adds a tree node under root_node_id for each rule header. The headers are then cached in one
     * batch, and the first added node is focused and passed to the plugin's treeNodeClick as if it
     * had been clicked.
     */
    public static void addEvtRuleNode(FahAcctRuleUniversalPlugin plugin, Collection<FahEvtRuleDynDTO> ruleDynDTOs) {
        if (CollectionUtils.isEmpty(ruleDynDTOs)) {
            return;
        }
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        TreeView tree = view.getControl("treeviewap");
        TreeNode firstNode = null;
        boolean isFirst = true;
        Map<String, FahEvtRuleDynDTO> addNodes = new HashMap<>(ruleDynDTOs.size());
        for (FahEvtRuleDynDTO ruleDynDTO : ruleDynDTOs) {
            String nodeId = String.valueOf(ruleDynDTO.getId());
            String name = MultiLangUtil.getStringFromLocaleString(ruleDynDTO.getName(), "");
            TreeNode node = getTreeNode(ruleDynDTO, nodeId, name);
            // Deleting first means adding a node whose id is already in the tree replaces it
            // instead of duplicating it.
            tree.deleteNode(node.getId());
            tree.addNode(node);
            if (isFirst) {
                firstNode = node;
                isFirst = false;
            }
            addNodes.put(nodeId, ruleDynDTO);
        }
        if (firstNode == null) {
            return;
        }
        FahAcctRuleUniversalDataUtil.batchAddEvtRuleDynCache(pageCache, addNodes);
        tree.focusNode(firstNode);
        plugin.treeNodeClick(new TreeNodeEvent(tree, firstNode.getParentid(), firstNode.getId()));
    }

    /**
     * Unlike addEvtRuleNode, nodes are updated in place and nothing is focused or clicked. The
     * headers are re-cached afterwards so cache and tree agree.
     */
    public static void editEvtRuleNode(FahAcctRuleUniversalPlugin plugin, Collection<FahEvtRuleDynDTO> ruleDynDTOs) {
        if (CollectionUtils.isEmpty(ruleDynDTOs)) {
            return;
        }

        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        TreeView tree = view.getControl("treeviewap");
        Map<String, FahEvtRuleDynDTO> addNodes = new HashMap<>(ruleDynDTOs.size());
        for (FahEvtRuleDynDTO ruleDynDTO : ruleDynDTOs) {
            String nodeId = String.valueOf(ruleDynDTO.getId());
            String name = MultiLangUtil.getStringFromLocaleString(ruleDynDTO.getName(), "");
            TreeNode node = getTreeNode(ruleDynDTO, nodeId, name);
            tree.updateNode(node);
            addNodes.put(nodeId, ruleDynDTO);
        }
        FahAcctRuleUniversalDataUtil.batchAddEvtRuleDynCache(pageCache, addNodes);
    }

    /**
     * The node text is the name followed by the number in parentheses: name Sales and number R001
     * give Sales(R001). Enabled rules get a green completion icon and disabled rules a red icon.
     */
    private static TreeNode getTreeNode(FahEvtRuleDynDTO ruleDynDTO, String nodeId, String name) {
        String number = ruleDynDTO.getNumber();
        TreeNode node = new TreeNode();
        node.setId(nodeId);
        node.setParentid("root_node_id");
        node.setText(name + "(" + number + ")");
        if (ruleDynDTO.isEnable()) {
            node.setImg("/icons/pc/state/completion34_34.png");
            node.setColor("#28a745");
        } else {
            node.setImg("/icons/pc/state/pc_icon_zz.png");
            node.setColor("#dc3545");
        }
        return node;
    }

    /**
     * Writes a row's related event rules. The relation cell gets each related rule's number and
     * name, joined with full-width comma and semicolon separators, with the final separator
     * dropped. relation_data gets the full list as JSON, which convertToEvtRuleLines parses back.
     * A null or empty list clears both cells. The text is capped at 255 characters: a
     * 300-character text becomes its first 252 characters plus ..., exactly 255.
     */
    private static void setRelation(IDataModel model, List<EvtRuleRelationDetailsDto> dataList, int rowIndex) {
        if (null == dataList || dataList.isEmpty()) {
            model.setValue("relation", null, rowIndex);
            model.setValue("relation_data", null, rowIndex);
            return;
        }
        Set<Long> evtRuleIds = dataList.stream().map(EvtRuleRelationDetailsDto::getEventRule).collect(Collectors.toSet());
        // Rules are loaded by id in one query, so ids with no matching rule add nothing to the
        // text, and the text order follows the query result rather than the list.
        DynamicObject[] rules = BusinessDataServiceHelper.load("fah_evt_gen_rule", "number,name", new QFilter("id", QCP.in, evtRuleIds).toArray());
        StringBuilder desc = new StringBuilder();
        for (DynamicObject evtRule : rules) {
            desc.append(evtRule.getString("number")).append("，").append(evtRule.getString("name")).append("；");
        }

        String description = desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
        if (description.length() > 255) {
            description = description.substring(0, 252) + "...";
        }
        model.setValue("relation", description, rowIndex);
        model.setValue("relation_data", JSON.toJSONString(dataList), rowIndex);
    }


    /**
     * Returns the display text for a dynamic value. No value or no value set gives the not-set
     * message, an empty formatter result gives the is-set message, and otherwise the formatter's
     * text is returned. Each value set is given srcBillType before formatting, which changes the
     * stored objects.
     */
    public static String getDisplayMsg(DynamicExtractFieldValueSetData valueSetData, String srcBillType) {
        if (null == valueSetData || CollectionUtils.isEmpty(valueSetData.getFieldValueSetList())) {
            return FahFormUtils.getIsNotSetMsg();
        }
        //设置billType
        valueSetData.getFieldValueSetList().forEach(valueSet -> valueSet.setBillType(srcBillType));
        String displayMsg = ExtractFieldUtils.getDisplayMsg(valueSetData);
        return StringUtils.isEmpty(displayMsg) ? FahFormUtils.getIsSetMsg() : displayMsg;
    }


    /**
     * Redraws every entryentity row from the selected purpose's accounting lines, paired by index
     * with the event lines, between one beginInit and endInit, then refreshes the grid. The row
     * count follows the accounting lines, so the event-line list must be at least as long.
     * entryNumMap is filled row by row as a side effect.
     */
    public static void setRuleEntry(FahAcctRuleUniversalPlugin plugin, Map<Long, DynamicExtractFieldValueSetData> dynFieldData, String srcBillType, FahAcctRuleInfo acctRuleInfo, Map<Integer, String> entryNumMap) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        Long selectedAcctPurpose = FahAcctRuleUniversalDataUtil.getSelectedAcctPurpose(model);
        Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
        // The selected purpose must have a detail in the map, because its line list is read
        // without a null check.
        List<FahAcctRuleLine> acctRuleLines = acctRuleDetailInfos.get(selectedAcctPurpose).getRuleLines();
        model.beginInit();
        for (int i = 0; i < acctRuleLines.size(); i++) {
            FahEvtRuleLine evtRuleLine = evtRuleLines.get(i);
            FahAcctRuleLine acctRuleLine = acctRuleLines.get(i);
            setRuleEntryLine(plugin, dynFieldData, srcBillType, evtRuleLine, acctRuleLine, i, entryNumMap);
        }
        model.endInit();
        view.updateView("entryentity");
    }

    //这里更新表体的时候也需要考虑：拷贝会触发该方法
    public static void setRuleEntryLine(FahAcctRuleUniversalPlugin plugin, Map<Long, DynamicExtractFieldValueSetData> dynFieldData, String srcBillType, FahEvtRuleLine evtRuleLine, FahAcctRuleLine ruleLine, int rowIdx, Map<Integer, String> entryNumMap) {
        // Writes one row from an event line and an accounting line. Every id column gets its value
        // id, and each display column gets text derived from the matching dynamic value in
        // dynFieldData. A value id with no map entry either leaves the display cell as it was or
        // sets the not-set message, depending on the field. It also records in entryNumMap which
        // entity the row's original amount comes from.
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
        model.setValue("entry_linetype", evtRuleLine.getLineType(), rowIdx);
        model.setValue("entry_amountid", evtRuleLine.getAmountOriginal(), rowIdx);
        DynamicExtractFieldValueSetData amount = dynFieldData.get(evtRuleLine.getAmountOriginal());
        if (amount != null) {
            String amountField = amount.getFieldValueSetList().get(0).getTextValue();
            model.setValue("entry_amount", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), rowIdx);

            // The amount field path is split on dots and its first segment is looked up on the
            // source bill. A field not found, or one owned by the main entity, maps the row to the
            // bill itself; otherwise the row maps to the entity that owns the field. Rows without
            // an original amount get no entry, and isSameEntry treats those rows as one group of
            // their own.
            String[] entrys = amountField.split("\\.");
            IDataEntityProperty prop = mainEntityType.findProperty(entrys[0]);
            if (prop == null || prop.getParent() instanceof MainEntityType) {
                entryNumMap.put(rowIdx, mainEntityType.getName());
            } else {
                IDataEntityType parentProp = prop.getParent();
                if (parentProp != null) {
                    entryNumMap.put(rowIdx, parentProp.getName());
                } else {
                    entryNumMap.put(rowIdx, mainEntityType.getName());
                }
            }

        }
        model.setValue("entry_currencyid", evtRuleLine.getCurrencyOriginal(), rowIdx);
        DynamicExtractFieldValueSetData currencyData = dynFieldData.get(evtRuleLine.getCurrencyOriginal());
        if (currencyData != null) {
            String currencyField = currencyData.getFieldValueSetList().get(0).getTextValue();
            model.setValue("entry_currency", FahAcctRuleUtils.getFieldLongName(currencyField, mainEntityType), rowIdx);
        }
        model.setValue("entry_amountid1", evtRuleLine.getAmount1(), rowIdx);
        DynamicExtractFieldValueSetData amount1 = dynFieldData.get(evtRuleLine.getAmount1());
        if (amount1 != null) {
            String desc = FahAcctRuleUtils.getFieldLongName(amount1.getFieldValueSetList().get(0).getTextValue(), mainEntityType);
            model.setValue("entry_amount1", desc, rowIdx);
        }
        model.setValue("entry_currencyid1", evtRuleLine.getCurrency1(), rowIdx);
        DynamicExtractFieldValueSetData currencyData1 = dynFieldData.get(evtRuleLine.getCurrency1());
        if (currencyData1 != null) {
            String currencyField1 = currencyData1.getFieldValueSetList().get(0).getTextValue();
            model.setValue("entry_currency1", FahAcctRuleUtils.getFieldLongName(currencyField1, mainEntityType), rowIdx);
        }

        // Relation text and JSON come from the event line's relation list, and an empty list
        // clears both cells.
        setRelation(model, evtRuleLine.getRelationDetailsDtoList(), rowIdx);

        model.setValue("entry_conditionid", evtRuleLine.getEntryCondition(), rowIdx);
        DynamicExtractFieldValueSetData entry_condition = dynFieldData.get(evtRuleLine.getEntryCondition());

        // The condition description needs the row's amount entry and line type, so both are
        // resolved before it is built.
        String curAmountEntryNumber = FahAcctRuleUniversalAmtUtil.getCurAmountEntryNumber(amount, srcBillType);
        Long evtLineTypeId = evtRuleLine.getLineType();
        setEntryConditionDesc(model, entry_condition, evtLineTypeId, srcBillType, curAmountEntryNumber, rowIdx);

        model.setValue("bizdim", evtRuleLine.getBizDimGrpId(), rowIdx);
        model.setValue("dc", ruleLine.getDc(), rowIdx);

        // Local amount, currency and exchange rate ids are written together. Only the amount gets
        // display text, built from the long name of its source field.
        model.setValue("amount_baseid", ruleLine.getAmountLocal(), rowIdx);
        model.setValue("currencyid", ruleLine.getCurrencyLocal(), rowIdx);
        model.setValue("exchangerateid", ruleLine.getExchangeRate(), rowIdx);
        DynamicExtractFieldValueSetData amountBaseData = dynFieldData.get(ruleLine.getAmountLocal());
        if (amountBaseData != null) {
            String amountField = amountBaseData.getFieldValueSetList().get(0).getTextValue();
            model.setValue("amount_base", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), rowIdx);
        }

        model.setValue("accountid", ruleLine.getAccount(), rowIdx);
        model.setValue("assgrpid", ruleLine.getAssgrp(), rowIdx);
        //摘要、经济分类、现金流量项目
        model.setValue("summaryid", ruleLine.getSummary(), rowIdx);
        model.setValue("cashflowitemid", ruleLine.getCashflowItemId(), rowIdx);
        model.setValue("cashflowsupitemid", ruleLine.getCashflowSupItemId(), rowIdx);
        model.setValue("cashflowitemassgrpid", ruleLine.getCashflowItemAssgrpId(), rowIdx);

        model.setValue("otherfield", ruleLine.getOtherfield(), rowIdx);
        model.setValue("quantityid", ruleLine.getQuantity(), rowIdx);
        model.setValue("measurementid", ruleLine.getMeasurement(), rowIdx);
        model.setValue("unitpriceid", ruleLine.getUnitprice(), rowIdx);
        model.setValue("biznumberid", ruleLine.getBiznumber(), rowIdx);
        model.setValue("expiredateid", ruleLine.getExpiredate(), rowIdx);
        model.setValue("ebizdateid", ruleLine.getEbizdate(), rowIdx);
        model.setValue("lineextendfieldid", ruleLine.getLineExtendField(), rowIdx);
        model.setValue("comassistid", ruleLine.getComassist(), rowIdx);
        // Set when the account is taken by relation. The assgrp text below then also shows the
        // relation text, unless an assgrp value is configured.
        boolean accountIsRelation = false;
        DynamicExtractFieldValueSetData accountData = dynFieldData.get(ruleLine.getAccount());
        if (accountData != null) {
            DynamicExtractFieldValueSet valueset = accountData.getFieldValueSetList().get(0);
            if (ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()) {
                model.setValue("account", FahAcctRuleUtils.getFieldLongName(valueset.getTextValue(), mainEntityType), rowIdx);
            } else if (ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                // Mapping shows the name of the mapping group, read from the mapping record of the
                // first mapping entry.
                Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                if (mapId != null) {
                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group", new QFilter[]{new QFilter("id", QCP.equals, mapId)});
                    if (map != null) {
                        model.setValue("account", map.getString("group"), rowIdx);
                    }
                }
            } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType()) {
                accountIsRelation = true;
                model.setValue("account", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIdx);
            } else if (ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()) {
                String textValue = valueset.getTextValue();
                if (StringUtils.isNotEmpty(textValue)) {
                    // The reference field id is stored as text and parsed as a long, and the
                    // referenced field's name is shown.
                    long referenceFieldId = Long.parseLong(textValue);
                    EvtReferenceFieldDto referenceFieldDto = FahReferenceFieldDao.queryReferenceFieldById(referenceFieldId);
                    if (null != referenceFieldDto) {
                        model.setValue("account", referenceFieldDto.getFieldName(), rowIdx);
                    }
                }
            } else if (ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()) {
                model.setValue("account", FahConditionSettingUtil.queryConditionSettingName(valueset.getTextValue()), rowIdx);
            }

        }

        // Precedence: a configured assgrp shows is-set; otherwise an account taken by relation
        // shows the relation text; otherwise the cell shows not-set.
        model.setValue("assgrp", dynFieldData.get(ruleLine.getAssgrp()) != null ? FahFormUtils.getIsSetMsg() : accountIsRelation ? ExtractTypeEnum.RELATION.getDesc().loadKDString() : FahFormUtils.getIsNotSetMsg(), rowIdx);
        model.setValue("lineextendfield", dynFieldData.get(ruleLine.getLineExtendField()) != null ? FahFormUtils.getIsSetMsg() : FahFormUtils.getIsNotSetMsg(), rowIdx);
        model.setValue("comassist", dynFieldData.get(ruleLine.getComassist()) != null ? FahFormUtils.getIsSetMsg() : FahFormUtils.getIsNotSetMsg(), rowIdx);

        // The cash-flow summary cell shows not-set only when main item, supplementary item and
        // item assist group are all unset. Any one of them set shows is-set, with the details in
        // the three cells below.
        model.setValue("cashflowitem", (dynFieldData.get(ruleLine.getCashflowItemId())) == null && (dynFieldData.get(ruleLine.getCashflowSupItemId()) == null &&
                (dynFieldData.get(ruleLine.getCashflowItemAssgrpId())) == null) ? FahFormUtils.getIsNotSetMsg() : FahFormUtils.getIsSetMsg(), rowIdx);
        model.setValue("cashflowmainitem", getDisplayMsg(dynFieldData.get(ruleLine.getCashflowItemId()), srcBillType), rowIdx);
        model.setValue("cashflowitemassgrp", getDisplayMsg(dynFieldData.get(ruleLine.getCashflowItemAssgrpId()), srcBillType), rowIdx);
        model.setValue("cashflowsupitem", getDisplayMsg(dynFieldData.get(ruleLine.getCashflowSupItemId()), srcBillType), rowIdx);

        // otherfield summarises quantity, measurement, unit price, business number and expiry date
        // the same way. Business date has its own cell below.
        model.setValue("otherfield", (dynFieldData.get(ruleLine.getQuantity()) == null) && (dynFieldData.get(ruleLine.getMeasurement()) == null) && (dynFieldData.get(ruleLine.getUnitprice()) == null) && (dynFieldData.get(ruleLine.getBiznumber()) == null) && (dynFieldData.get(ruleLine.getExpiredate()) == null) ? FahFormUtils.getIsNotSetMsg() : FahFormUtils.getIsSetMsg(), rowIdx);
        model.setValue("quantity", getDisplayMsg(dynFieldData.get(ruleLine.getQuantity()), srcBillType), rowIdx);
        model.setValue("measurement", getDisplayMsg(dynFieldData.get(ruleLine.getMeasurement()), srcBillType), rowIdx);
        model.setValue("unitprice", getDisplayMsg(dynFieldData.get(ruleLine.getUnitprice()), srcBillType), rowIdx);
        model.setValue("biznumber", getDisplayMsg(dynFieldData.get(ruleLine.getBiznumber()), srcBillType), rowIdx);
        model.setValue("expiredate", getDisplayMsg(dynFieldData.get(ruleLine.getExpiredate()), srcBillType), rowIdx);

        // Business date text: a condition-extract value shows its condition setting name, and
        // anything else shows the long name of its source field. An empty value-set list leaves
        // the cell alone.
        DynamicExtractFieldValueSetData eBizDateData = dynFieldData.get(ruleLine.getEbizdate());
        if (eBizDateData != null) {
            List<DynamicExtractFieldValueSet> fieldValueSetList = eBizDateData.getFieldValueSetList();
            if (!fieldValueSetList.isEmpty()) {
                DynamicExtractFieldValueSet eBizDateValueSet = fieldValueSetList.get(0);
                if (ExtractTypeEnum.CONDITION_EXTRACT == eBizDateValueSet.getGetValueType()) {
                    model.setValue("ebizdate", FahConditionSettingUtil.queryConditionSettingName(eBizDateValueSet.getTextValue()), rowIdx);
                } else {
                    model.setValue("ebizdate", FahAcctRuleUtils.getFieldLongName(eBizDateValueSet.getTextValue(), mainEntityType), rowIdx);
                }
            }
        }
        DynamicExtractFieldValueSetData summaryData = dynFieldData.get(ruleLine.getSummary());
        if (summaryData != null) {
            List<DynamicExtractFieldValueSet> summaryValueSetList = summaryData.getFieldValueSetList();
            if (null != summaryValueSetList && !summaryValueSetList.isEmpty()) {
                DynamicExtractFieldValueSet summaryValueSet = summaryValueSetList.get(0);
                if (ExtractTypeEnum.CONDITION_EXTRACT == summaryValueSet.getGetValueType()) {
                    model.setValue("summary", FahConditionSettingUtil.queryConditionSettingName(summaryValueSet.getTextValue()), rowIdx);
                } else {
                    // For values other than condition extracts, the summary text comes from the
                    // expression JSON. It is deserialized as a VchTplExpression, and its
                    // translated expression is shown. Blank expression text leaves the cell alone.
                    String expressionValue = summaryValueSet.getExpressionValue();
                    if (StringUtils.isNotEmpty(expressionValue)) {
                        VchTplExpression expression = SerializationUtils.fromJsonString(expressionValue, VchTplExpression.class);
                        model.setValue("summary", expression.getExprTran(), rowIdx);
                    }
                }
            }
        }

        model.setValue("isneedmerge", ruleLine.isNeedMerge(), rowIdx);
        model.setValue("amountreverse", ruleLine.isAmountReverse(), rowIdx);
        model.setValue("entrydcreverse", ruleLine.isEntryDcReverse(), rowIdx);
        // The three line ids are written back so that convertToLine and convertToEvtRuleLines
        // reuse them instead of generating new ones.
        model.setValue("eventrulelineid", evtRuleLine.getEvtLineId(), rowIdx);
        model.setValue("needskipzeroamt", evtRuleLine.isNeedSkipZeroAmt(), rowIdx);
        model.setValue("accttrulelineid", ruleLine.getAcctLineId(), rowIdx);
    }

    /**
     * Duplicates the current row directly below it. The event line is copied with its dynamic
     * values and its line type reset to 0. Each purpose's accounting line at the same index is
     * copied to the same new index, so all lists stay aligned. Only the selected purpose's copy is
     * written to the grid, and the dimension grid is rebuilt afterwards.
     */
    public static void copyEntryRow(FahAcctRuleUniversalPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int entryCurrentRow) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        FahEvtRuleLine cpEvtRuleLine = evtRuleLines.get(entryCurrentRow);

        Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
        int insertIdx = entryCurrentRow + 1;
        Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
        FahEvtRuleLine newEvtRuleLine = cpEvtRuleLine.copy(dynFieldData, evtRuleId);
        // The copy starts without a line type. A later type choice therefore differs from 0, so
        // propChangedLineType gives the line a group and fresh dimensions.
        newEvtRuleLine.setLineType(FahEventConstant.DEFAULT_LONG_ZERO);
        acctRuleInfo.addEvtRuleLine(insertIdx, newEvtRuleLine);

        Long acctRuleId = acctRuleInfo.getAcctRuleId();
        // Accounting-line copies receive acctRuleId, not evtRuleId, which matches the id
        // batchFillAcctRule passes for accounting fields.
        acctRuleDetailInfos.forEach((k, v) -> {
            FahAcctRuleLine fahAcctRuleLine = v.getRuleLines().get(entryCurrentRow);
            v.addRuleLine(insertIdx, fahAcctRuleLine.copy(dynFieldData, acctRuleId));
        });
        Map<Integer, String> entryNumMap = new HashMap<>(4);
        Long selectedAcctPurpose = FahAcctRuleUniversalDataUtil.getSelectedAcctPurpose(model);
        String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        // The new grid row must exist before setRuleEntryLine writes to it, which is why
        // insertEntryRow comes before beginInit.
        FahAcctRuleLine newAcctRuleLine = acctRuleDetailInfos.get(selectedAcctPurpose).getRuleLines().get(insertIdx);
        model.insertEntryRow("entryentity", insertIdx);
        model.beginInit();

        setRuleEntryLine(plugin, dynFieldData, srcBillType, newEvtRuleLine, newAcctRuleLine, insertIdx, entryNumMap);

        model.endInit();
        view.updateView("entryentity");

        buildBizDimEntry(plugin, acctRuleDto);
    }

    /**
     * Two rows share an amount entry when both names are equal or both are missing. entry1 and
     * entry1 match, null and null match, but entry1 and null do not. Rows without an original
     * amount therefore form one group of their own.
     */
    public static boolean isSameEntry(Map<Integer, String> allAmtEntryNumber, int fromIdx, int toIdx) {
        String fromEntry = allAmtEntryNumber.get(fromIdx);
        String toEntry = allAmtEntryNumber.get(toIdx);
        return (fromEntry == null && toEntry == null) || (fromEntry != null && fromEntry.equals(toEntry));
    }

    /**
     * Copies one event-line field from the current row to other lines and reports whether fldEnum
     * is an event-line field at all. A false result lets batchFillRuleEntry try the accounting
     * fields instead. Dynamic values go through FahDynamicExtractFieldUtil together with the
     * shared value map and the rule id, while plain flags are set directly on every line.
     */
    private static boolean batchFillEvtRule(FahRuleBatchFillFieldEnum fldEnum, Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long evtRuleId, Long selectedAcctPurpose, FahAcctRuleInfo acctRuleInfo, Map<Integer, String> allAmtEntryNumber, int entryCurrentRow) {
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        FahEvtRuleLine evtRuleLine = evtRuleLines.get(entryCurrentRow);
        switch (fldEnum) {
            // The original amount and its currency go to every line, not only to rows in the same
            // entry. Rows whose amount came from another entry then have their amount-related data
            // cleared, both on the event line and on every purpose's accounting line. Those rows
            // are also moved to the current row's entry in allAmtEntryNumber.
            case ENTRY_AMOUNT: {
                FahDynamicExtractFieldUtil.setDynValueForAll(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setAmountOriginal, evtRuleLine.getAmountOriginal());
                FahDynamicExtractFieldUtil.setDynValueForAll(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrencyOriginal, evtRuleLine.getCurrencyOriginal());
                //与当前行不属于同一分录的行，清空金额相关数据
                List<Integer> updateEntryNumList = new ArrayList<>(8);
                // Both loops test rows against the old entry mapping, and the mapping is updated
                // only after both. Updating it first would make every row look like the same
                // entry, and the accounting lines would never be cleared.
                for (int i = 0; i < evtRuleLines.size(); i++) {
                    if (!isSameEntry(allAmtEntryNumber, entryCurrentRow, i)) {
                        FahEvtRuleLine line = evtRuleLines.get(i);
                        line.clearAmountRelatedData();
                        updateEntryNumList.add(i);
                    }
                }
                acctRuleInfo.getAcctRuleDetailInfos().forEach((k, v) -> {
                    List<FahAcctRuleLine> acctRuleLines = Optional.of(v).map(FahAcctRuleDetailInfo::getRuleLines).orElse(null);
                    if (CollectionUtils.isEmpty(acctRuleLines)) {
                        return;
                    }
                    for (int i = 0; i < acctRuleLines.size(); i++) {
                        if (!isSameEntry(allAmtEntryNumber, entryCurrentRow, i)) {
                            FahAcctRuleLine acctRuleLine = acctRuleLines.get(i);
                            acctRuleLine.clearAmountRelatedData();
                        }
                    }
                });

                String curAmtEntry = allAmtEntryNumber.get(entryCurrentRow);
                for (Integer i : updateEntryNumList) {
                    allAmtEntryNumber.put(i, curAmtEntry);
                }
                break;
            }
            case ENTRY_CURRENCY: {
                // For the remaining dynamic fields, the predicate passed is true for every other
                // row that shares the current row's amount entry. It is evaluated row by row
                // inside setDynValueForAllWithSkip.
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrencyOriginal, evtRuleLine.getCurrencyOriginal(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_AMOUNT1: {
                // Filling a numbered amount also fills its currency, as with the original amount.
                // Filling a currency alone leaves the amounts as they are.
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setAmount1, evtRuleLine.getAmount1(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency1, evtRuleLine.getCurrency1(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_CURRENCY1: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency1, evtRuleLine.getCurrency1(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_AMOUNT2: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setAmount2, evtRuleLine.getAmount2(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency2, evtRuleLine.getCurrency2(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_CURRENCY2: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency2, evtRuleLine.getCurrency2(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_AMOUNT3: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setAmount3, evtRuleLine.getAmount3(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency3, evtRuleLine.getCurrency3(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_CURRENCY3: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency3, evtRuleLine.getCurrency3(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_AMOUNT4: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setAmount4, evtRuleLine.getAmount4(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency4, evtRuleLine.getCurrency4(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_CURRENCY4: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setCurrency4, evtRuleLine.getCurrency4(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ENTRY_CONDITION: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, evtRuleId, evtRuleLines, FahEvtRuleLine::setEntryCondition, evtRuleLine.getEntryCondition(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case NEEDSKIPZEROAMT: {
                // The skip-zero flag is a plain boolean and is copied to every line regardless of
                // entry.
                FahDynamicExtractFieldUtil.setValueForAll(evtRuleLines, FahEvtRuleLine::setNeedSkipZeroAmt, evtRuleLine.isNeedSkipZeroAmt());
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Accounting-line counterpart of batchFillEvtRule. It copies a field from the current row's
     * line of the selected purpose to that purpose's other lines, and other purposes are left
     * untouched. Local amount also copies local currency and exchange rate. CASHFLOWITEM is
     * accepted and reported as filled but changes nothing, while the three cash-flow parts each
     * copy their own value.
     */
    private static boolean batchFillAcctRule(FahRuleBatchFillFieldEnum fldEnum, Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long acctRuleId, Long selectedAcctPurpose, FahAcctRuleInfo acctRuleInfo, Map<Integer, String> allAmtEntryNumber, int entryCurrentRow) {
        Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
        List<FahAcctRuleLine> acctRuleLines = acctRuleDetailInfos.get(selectedAcctPurpose).getRuleLines();
        FahAcctRuleLine acctRuleLine = acctRuleLines.get(entryCurrentRow);
        switch (fldEnum) {
            case AMOUNT_BASE: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setAmountLocal, acctRuleLine.getAmountLocal(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setCurrencyLocal, acctRuleLine.getCurrencyLocal(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setExchangeRate, acctRuleLine.getExchangeRate(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ACCOUNT: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setAccount, acctRuleLine.getAccount(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case ASSGRP: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setAssgrp, acctRuleLine.getAssgrp(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case SUMMARY: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setSummary, acctRuleLine.getSummary(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case CASHFLOWITEM:{
                break;
            }
            case CASHFLOWMAINITEM: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setCashflowItemId, acctRuleLine.getCashflowItemId(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case CASHFLOWITEMASSGRP: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setCashflowItemAssgrpId, acctRuleLine.getCashflowItemAssgrpId(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case CASHFLOWSUPITEM: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setCashflowSupItemId, acctRuleLine.getCashflowSupItemId(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case QUANTITY: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setQuantity, acctRuleLine.getQuantity(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case MEASUREMENT: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setMeasurement, acctRuleLine.getMeasurement(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case UNITPRICE: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setUnitprice, acctRuleLine.getUnitprice(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case BIZNUMBER: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setBiznumber, acctRuleLine.getBiznumber(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case EXPIREDATE: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setExpiredate, acctRuleLine.getExpiredate(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case EBIZDATE: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setEbizdate, acctRuleLine.getEbizdate(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case LINEEXTENDFIELD: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setLineExtendField, acctRuleLine.getLineExtendField(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            case COMASSIST: {
                FahDynamicExtractFieldUtil.setDynValueForAllWithSkip(dynFieldData, acctRuleId, acctRuleLines, FahAcctRuleLine::setComassist, acctRuleLine.getComassist(), i -> entryCurrentRow != i && isSameEntry(allAmtEntryNumber, entryCurrentRow, i));
                break;
            }
            // The three flags go to every line of the purpose with no entry check, like the
            // skip-zero flag.
            case ISNEEDMERGE: {
                FahDynamicExtractFieldUtil.setValueForAll(acctRuleLines, FahAcctRuleLine::setNeedMerge, acctRuleLine.isNeedMerge());
                break;
            }
            case AMOUNTREVERSE: {
                FahDynamicExtractFieldUtil.setValueForAll(acctRuleLines, FahAcctRuleLine::setAmountReverse, acctRuleLine.isAmountReverse());
                break;
            }
            case ENTRYDCREVERSE: {
                FahDynamicExtractFieldUtil.setValueForAll(acctRuleLines, FahAcctRuleLine::setEntryDcReverse, acctRuleLine.isEntryDcReverse());
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Entry point for batch fill from the current row; selKey names the column to copy. The DTO's
     * rule for the form's event rule is changed, and the grid is redrawn only when a field was
     * actually filled. The same allAmtEntryNumber map is passed to the redraw, so entry
     * reassignments made by the amount fill reach setRuleEntry.
     */
    public static void batchFillEntry(FahAcctRuleUniversalPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int entryCurrentRow, String selKey) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();
        String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        Map<Integer, String> allAmtEntryNumber = FahAcctRuleUniversalAmtUtil.getAllAmtEntryNumber(plugin, acctRuleDto);
        Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        boolean isFill = batchFillRuleEntry(model, dynFieldData, allAmtEntryNumber, acctRuleInfo, entryCurrentRow, selKey);
        if (isFill) {
            setRuleEntry(plugin, dynFieldData, srcBillType, acctRuleInfo, allAmtEntryNumber);
        }
    }

    /**
     * Unknown column keys return false. Event-line fields are tried first, and accounting fields
     * only when batchFillEvtRule does not recognise the field. An enum value handled by both would
     * therefore fill only event lines.
     */
    private static boolean batchFillRuleEntry(IDataModel model, Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Map<Integer, String> allAmtEntryNumber, FahAcctRuleInfo acctRuleInfo, int entryCurrentRow, String selKey) {
        FahRuleBatchFillFieldEnum fldEnum = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
        if (fldEnum == null) {
            return false;
        }

        Long evtRuleId = acctRuleInfo.getEvtRuleId();
        Long selectedAcctPurpose = FahAcctRuleUniversalDataUtil.getSelectedAcctPurpose(model);
        boolean isFill = batchFillEvtRule(fldEnum, dynFieldData, evtRuleId, selectedAcctPurpose, acctRuleInfo, allAmtEntryNumber, entryCurrentRow);
        if (isFill) {
            return true;
        }
        Long acctRuleId = acctRuleInfo.getAcctRuleId();
        isFill = batchFillAcctRule(fldEnum, dynFieldData, acctRuleId, selectedAcctPurpose, acctRuleInfo, allAmtEntryNumber, entryCurrentRow);
        return isFill;
    }

    /**
     * Copies every configured dimension value of the current row to matching dimensions on other
     * rows in the same amount entry. A target row is skipped when it has no group, another entry
     * or no dimensions, or when it is the current row. Within a target row, a dimension is filled
     * only when the source row has a non-zero value for the same flex field. Each copy receives a
     * newly generated id from t_fah_dynextfld_valset.
     */
    public static void fillBizDimByRow(FahAcctRuleUniversalPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int entryCurrentRow) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();
        Map<Integer, String> allAmtEntryNumber = FahAcctRuleUniversalAmtUtil.getAllAmtEntryNumber(plugin, acctRuleDto);
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        FahEvtRuleLine evtRuleLine = evtRuleLines.get(entryCurrentRow);
        LinkedHashMap<String, FahEvtLineBizDim> fromBizDimGrp = evtRuleLine.getBizDimGrp();
        if (CollectionUtils.isEmpty(fromBizDimGrp)) {
            return;
        }
        // i starts at -1 and is increased at the top of the loop, so it equals the line's index
        // even on rows that continue early.
        int i = -1;
        for (FahEvtRuleLine ruleLine : evtRuleLines) {
            i++;
            if (ruleLine.getBizDimGrpId() == null || ruleLine.getBizDimGrpId() == 0 ||
                    !isSameEntry(allAmtEntryNumber, entryCurrentRow, i) ||
                    i == entryCurrentRow ||
                    CollectionUtils.isEmpty(ruleLine.getBizDimGrp())) {
                continue;
            }
            Collection<FahEvtLineBizDim> bizDimGrp = ruleLine.getBizDimGrp().values();
            for (FahEvtLineBizDim bizDim : bizDimGrp) {
                // Dimensions are matched by flex field, so rows with different groups that share a
                // flex field also receive the value.
                FahEvtLineBizDim fromBizDim = fromBizDimGrp.get(bizDim.getFlexFiled());
                if (fromBizDim != null && fromBizDim.getCustomValId() != null && fromBizDim.getCustomValId() != 0) {
                    FahDynamicExtractFieldUtil.setDynValue(
                            acctRuleDto.getDynFieldData(), evtRuleId,
                            fromBizDim.getCustomValId(),
                            DB.genLongId("t_fah_dynextfld_valset"),
                            bizDim::setCustomValId);
                }
            }
        }
        buildBizDimEntry(plugin, acctRuleDto);
    }

    /**
     * Same as fillBizDimByRow but for one dimension column. selKey is the description field and is
     * mapped to its flex field. Nothing happens when the current row has no non-zero value for
     * that dimension or no dimensions at all.
     */
    public static void fillBizDimByColumn(FahAcctRuleUniversalPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int entryCurrentRow, String selKey) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String bizDimFlexField = FahAcctRuleUniversalDataUtil.getBizDimFldByDescFld(selKey);
        Map<Integer, String> allAmtEntryNumber = FahAcctRuleUniversalAmtUtil.getAllAmtEntryNumber(plugin, acctRuleDto);
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        FahEvtRuleLine evtRuleLine = evtRuleLines.get(entryCurrentRow);
        LinkedHashMap<String, FahEvtLineBizDim> fromBizDimGrp = evtRuleLine.getBizDimGrp();
        if (CollectionUtils.isEmpty(fromBizDimGrp)) {
            return;
        }
        FahEvtLineBizDim fromBizDim = fromBizDimGrp.get(bizDimFlexField);
        if (fromBizDim == null || fromBizDim.getCustomValId() == null || fromBizDim.getCustomValId() == 0) {
            return;
        }
        for (int i = 0; i < evtRuleLines.size(); i++) {
            FahEvtRuleLine ruleLine = evtRuleLines.get(i);
            if (ruleLine.getBizDimGrpId() == null || ruleLine.getBizDimGrpId() == 0 ||
                    !isSameEntry(allAmtEntryNumber, entryCurrentRow, i) ||
                    i == entryCurrentRow ||
                    CollectionUtils.isEmpty(ruleLine.getBizDimGrp())) {
                continue;
            }
            FahEvtLineBizDim bizDim = ruleLine.getBizDimGrp().get(bizDimFlexField);
            if (bizDim != null) {
                FahDynamicExtractFieldUtil.setDynValue(
                        acctRuleDto.getDynFieldData(), evtRuleId,
                        fromBizDim.getCustomValId(),
                        DB.genLongId("t_fah_dynextfld_valset"),
                        bizDim::setCustomValId);
            }
        }
        buildBizDimEntry(plugin, acctRuleDto);
    }

    /**
     * Mirrors a change of the rule's enable switch into its cached header and tree node. The new
     * value, defaulting to false, sets the header flag, and editEvtRuleNode redraws the node's
     * icon and colour and re-caches the header.
     */
    public static void propChangeEvtEnable(FahAcctRuleUniversalPlugin plugin, Object newValue) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();

        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        FahEvtRuleDynDTO evtRuleDyn = FahAcctRuleUniversalDataUtil.getEvtRuleDynCache(pageCache, String.valueOf(evtRuleId));
        evtRuleDyn.setEnable(ObjectConverterFactory.getBoolean(newValue, false));
        editEvtRuleNode(plugin, Collections.singletonList(evtRuleDyn));
    }

    /**
     * Makes the quick-add line-type form open as a modal dialog.
     */
    public static void quickAddNewLineType(FormShowParameter showParameter) {
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
    }

    /**
     * Fills the entry_condition text for a row when the stored condition passes
     * checkCfgMatchConditionParam. The generic display name of the first value set is written
     * first. In condition-setting mode, that text is replaced by a description built from the
     * condition setting, capped at 100 characters: a 130-character text becomes its first 97
     * characters plus ..., exactly 100.
     */
    public static void setEntryConditionDesc(IDataModel model, DynamicExtractFieldValueSetData entry_condition,Long evtLineTypeId, String srcBillType, String curAmountEntryNumber, int rowIndex) {
        if (EventRuleUtils.checkCfgMatchConditionParam(entry_condition)) {
            DynamicExtractFieldValueSet valueSet = entry_condition.getFieldValueSetList().get(0);
            String desc2 = ExtractFieldUtils.genDynFldCfgDisplayName(valueSet, srcBillType);

            if (StringUtils.isNotEmpty(desc2)) {
                model.setValue("entry_condition", desc2, rowIndex);
            }

            // If building the condition-setting description throws, the exception is dropped and
            // the generic name written above stays in the cell.
            try {
                FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
                if(eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING){
                    String desc = FahConditionSettingUtil.buildEvtLineCdtDesc(entry_condition.getBranchId(), entry_condition, evtLineTypeId, srcBillType,curAmountEntryNumber);
                    if (desc != null && desc.length() > 100) {
                        desc = StringUtils.substring(desc, 0, 97) + "...";
                    }
                    //生成规则的选择条件是，条件设置维护的效果
                    model.setValue("entry_condition", desc, rowIndex);

                }
            } catch (Exception ex) {
            }
        }
    }
}
