/*
 * Finds every place where a filter condition scheme, identified by selectConditionId, is
 * referenced through dynamic extract-field value sets, and records which rows and fields hold
 * those references. References come from three sources, checked in order: saved value-set rows in
 * t_fah_dynextfld_valset, resolved through different rule tables depending on the usage enum; the
 * Base64-serialized accounting-rule DTO in the page cache; and the live model of the rule page
 * being edited. All hits collect in one caller-supplied Map keyed by bill type. Each bill type
 * holds detail objects keyed by event rule id, with event-line rows keyed by seq, head rows keyed
 * by accounting purpose id, and line rows keyed by purpose then seq. addCurrentEditFieldInfo
 * records the field being edited as a form parameter, and checkAndGetReference later leaves that
 * field out when it decides whether any reference remains.
 */
package kd.fi.v2.fah.formplugin.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefDetailInfo;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefInfo;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefRowDetailInfo;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefRowFieldTypeEnum;
import kd.fi.v2.fah.dto.condition.ref.FahCurrentEditFieldInfo;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Holds only static helpers and has no fields, so all shared state travels through the map and set
 * arguments passed between the methods.
 */
public class FahAcctRuleUniversalCheckRefUtil {
    /**
     * 检查关联
     * @param selectConditionId 筛选方案ID
     * @param currRulePageView  当前会计规则页面view
     * @param usageEnum         当前筛选方案使用方
     * @param currentEditFieldInfo 当前编辑配置项
     * @return pairTuple
     */
    public static PairTuple<Boolean, String> checkAndGetReference(Long selectConditionId,
            IFormView currRulePageView, FahMulConditionUsageEnum usageEnum, FahCurrentEditFieldInfo currentEditFieldInfo) {
        // With no usage given, nothing is queried, and the result is FALSE paired with the JSON of
        // an empty map, which is "{}".
        if (null == usageEnum) {
            //未指定筛选应用方是什么
            return new PairTuple<>(Boolean.FALSE, JSON.toJSONString(Collections.emptyMap()));
        }
        // Dispatch-scheme usage gets the same empty answer, so neither the database nor the page
        // is searched for it.
        if (usageEnum == FahMulConditionUsageEnum.DISPATCH_SCHEME) {
            //检查。例如：分录派发方案 不支持。
            return new PairTuple<>(Boolean.FALSE, JSON.toJSONString(Collections.emptyMap()));
        }
        // continueCheck is passed as true so that every reference is collected into this map
        // instead of stopping at the first hit.
        Map<String, FahConditionRefInfo> conditionRefInfoMap = new HashMap<>(2);
        // The boolean this returns is not used here; the decision is taken from the filled map
        // instead, which lets the field under edit be excluded first.
        checkReferenceExistsCommon(selectConditionId, currRulePageView, usageEnum, conditionRefInfoMap, true);
        // checkRefExists removes the edited field from the map's sets in place, so the JSON
        // produced below already lacks that field.
        boolean existsRef = checkRefExists(conditionRefInfoMap, currentEditFieldInfo);
        // The full reference map goes back only when some reference is left; otherwise the caller
        // gets "{}".
        String conditionRefInfoMapJsonStr = existsRef ? JSON.toJSONString(conditionRefInfoMap) :
                JSON.toJSONString(Collections.emptyMap());
        return new PairTuple<>(existsRef, conditionRefInfoMapJsonStr);
    }

    /**
     * 检查是否关联
     * @param conditionRefInfoMap
     * @param currentEditFieldInfo
     * @return
     */
    protected static boolean checkRefExists(Map<String, FahConditionRefInfo> conditionRefInfoMap,
            FahCurrentEditFieldInfo currentEditFieldInfo) {
        // A null map means nothing was collected, so there is no reference.
        if (null == conditionRefInfoMap) {
            return false;
        }
        boolean existsRef = false;
        // The edit info is looked up level by level: bill type, then event rule id converted from
        // its string form to Long, then the row by seq or purpose id. Any level that is absent is
        // skipped quietly.
        if (null != currentEditFieldInfo) {
            FahConditionRefInfo refInfo = conditionRefInfoMap.get(currentEditFieldInfo.getBillType());
            if (null != refInfo) {
                FahConditionRefDetailInfo refDetailInfo = refInfo.getDetailInfoMap()
                        .get(ObjectConverterFactory.getLong(currentEditFieldInfo.getEvtRuleId()));
                if (null != refDetailInfo) {
                    // Seq and purpose id arrive as strings written by addCurrentEditFieldInfo.
                    // There, seq is the current entry row index plus one, so index 0 maps to seq
                    // 1.
                    Integer seq = ObjectConverterFactory.getInteger(currentEditFieldInfo.getLineSeq());
                    Long acctPPId = ObjectConverterFactory.getLong(currentEditFieldInfo.getAcctPPId());
                    //由于修改当前配置之前默认有关联的，因此移除
                    FahConditionRefRowDetailInfo evtLineDetailInfo = refDetailInfo.getEvtLineRefInfoMap().get(seq);
                    // The edited field is removed from the event-line row with the same seq, if
                    // that row exists.
                    if (null != evtLineDetailInfo) {
                        evtLineDetailInfo.getRefFieldSet().remove(currentEditFieldInfo.getCurrentField());
                    }
                    // Head rows are keyed only by accounting purpose id, because a head has no
                    // seq.
                    FahConditionRefRowDetailInfo acctHeadDetailInfo = refDetailInfo.getAcctHeadRefInfo().get(acctPPId);
                    if (null != acctHeadDetailInfo) {
                        acctHeadDetailInfo.getRefFieldSet().remove(currentEditFieldInfo.getCurrentField());
                    }
                    // getOrDefault with a new TreeMap avoids adding an empty purpose entry to the
                    // map, which is serialized back to the caller later.
                    TreeMap<Integer, FahConditionRefRowDetailInfo> acctLineRefInfoPPMap =
                            refDetailInfo.getAcctLineRefInfoMap().getOrDefault(acctPPId, new TreeMap<>());
                    FahConditionRefRowDetailInfo acctLineDetailInfo = acctLineRefInfoPPMap.get(seq);
                    if (null != acctLineDetailInfo) {
                        acctLineDetailInfo.getRefFieldSet().remove(currentEditFieldInfo.getCurrentField());
                    }
                }
            }
        }
        // Any non-empty field set anywhere counts as a reference, and empty rows added ahead of
        // time by computeIfAbsent do not. For example, if the only hit was entry_condition on
        // event line seq 2 and that is the field being edited, the removal above empties the set
        // and the result is false.
        for (FahConditionRefInfo conditionRefInfo : conditionRefInfoMap.values()) {
            for (FahConditionRefDetailInfo detailInfo : conditionRefInfo.getDetailInfoMap().values()) {
                //先检查分录是否有关联，然后其他方案头，最后方案行
                for (FahConditionRefRowDetailInfo rowDetailInfo : detailInfo.getEvtLineRefInfoMap().values()) {
                    if (CollectionUtils.isNotEmpty(rowDetailInfo.getRefFieldSet())){
                        existsRef = true;
                        return existsRef;
                    }
                }
                //方案头
                for (FahConditionRefRowDetailInfo rowDetailInfo : detailInfo.getAcctHeadRefInfo().values()) {
                    if (CollectionUtils.isNotEmpty(rowDetailInfo.getRefFieldSet())){
                        existsRef = true;
                        return existsRef;
                    }
                }
                //方案行
                for (TreeMap<Integer, FahConditionRefRowDetailInfo> acctLineRefInfoPPMap : detailInfo.getAcctLineRefInfoMap().values()) {
                    for (FahConditionRefRowDetailInfo refRowDetailInfo : acctLineRefInfoPPMap.values()) {
                        if (CollectionUtils.isNotEmpty(refRowDetailInfo.getRefFieldSet())){
                            existsRef = true;
                            return existsRef;
                        }
                    }
                }
            }
        }
        // Reached only when every collected row has an empty field set, or when the map holds no
        // bill types at all.
        return existsRef;
    }

    /**
     * 检查关联
     *
     * @param selectConditionId 筛选方案ID
     * @param currRulePageView 当前会计规则页面view
     * @param usageEnum 当前筛选方案使用方
     * @param conditionRefInfoMap 返回用，当需要详细关联信息时传入，通常供返回给前台
     * @param continueCheck 是否进一步检查关联具体信息
     * @return 是否关联，true=被关联；false=未关联
     */
    public static boolean checkReferenceExistsCommon(Long selectConditionId,
                                                     IFormView currRulePageView, FahMulConditionUsageEnum usageEnum,
                                                     Map<String, FahConditionRefInfo> conditionRefInfoMap,
                                                     boolean continueCheck) {
        // Without a scheme id or a usage there is nothing to look up, so the database and the page
        // are never touched.
        if (selectConditionId == null || usageEnum == null) {
            return false;
        }
        // This reassigns only the local parameter. A null argument therefore sends the collected
        // details into a throwaway map that the caller never sees.
        conditionRefInfoMap = conditionRefInfoMap == null ? new HashMap<>(2) : conditionRefInfoMap;
        boolean exists = false;
        Set<Long> ruleIdSet = new HashSet<>(4);
        Set<Long> branchIdSet = new HashSet<>(4);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Selects the rule id and branch id of every saved value set whose extract type is
        // condition extraction and whose text value is this scheme id.
        sqlBuilder.append("select a.fruleid,a.fbranchid from t_fah_dynextfld_valset a where ");
        // Both parameters are bound as strings: the enum code, and the scheme id converted with
        // String.valueOf, so the id must match the stored text exactly.
        sqlBuilder.append(" fgetvaluetype = ? ", String.valueOf(ExtractTypeEnum.CONDITION_EXTRACT.getCode()));
        sqlBuilder.append(" and ftextvalue = ? ", String.valueOf(selectConditionId));
        // The DataSet is closed in the finally block even if reading a row fails.
        DataSet dataSet = DB.queryDataSet("checkReferenceExists", FAHCommonConstant.FAH, sqlBuilder);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long ruleId = row.getLong("fruleid");
                Long branchId = row.getLong("fbranchid");
                // Rows with a null or zero rule id are skipped, and their branch id is skipped
                // with them, so branchIdSet gets entries only from rows that have a real rule.
                if (ruleId != null && ruleId != 0) {
                    ruleIdSet.add(ruleId);
                    branchIdSet.add(branchId);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Any saved match makes exists true before the page is looked at. Detail loading depends
        // on the usage enum, which tells which rule table the rule ids point to.
        if (!ruleIdSet.isEmpty()) {
            exists = true;
            if (continueCheck) {
                // 获取对应规则的详细信息
                addRefDetailByRuleIds(usageEnum, ruleIdSet, branchIdSet, conditionRefInfoMap);
            }
        }
        // When the caller wants only a yes or no, a saved reference is enough and the page checks
        // are skipped.
        if (exists && !continueCheck) {
            // 当前不需要具体引用信息时，进入下一次会计规则引用检查无意义
            return exists;
        }
        // Without a page, only saved data is considered.
        if (null == currRulePageView) {
            return exists;
        }
        // 当前会计规则配置中检查
        // 获取当前会计规则动态配置项
        String dtoCache = currRulePageView.getPageCache().get("acct_rule_universal");
        if (StringUtils.isEmpty(dtoCache)) {
            return exists;
        }
        FahAcctRuleUniversalDTO acctRuleDto = SerializationUtils.deSerializeFromBase64(dtoCache);
        if (acctRuleDto == null) {
            return exists;
        }
        // An entry for the DTO's source bill type is created even when nothing in it matches. Such
        // entries stay with empty field sets, which checkRefExists ignores.
        FahConditionRefInfo conditionRefInfo = conditionRefInfoMap.computeIfAbsent(acctRuleDto.getSrcBillType(), k -> FahConditionRefInfo.create(acctRuleDto.getSrcBillType()));
        // dataMap maps a branch id to its value-set data. It is the lookup table for both the DTO
        // check and the live-page check below.
        Map<Long, DynamicExtractFieldValueSetData> dataMap = acctRuleDto.getDynFieldData();
        // 检查早前生成的会计规则动态配置项
        for (FahAcctRuleInfo acctRuleInfo : acctRuleDto.getEvtRuleInfos().values()) {
            // One detail object per event rule is created or reused. It may already hold rows
            // filled from the saved-data query for the same bill type.
            FahConditionRefDetailInfo refDetailInfo = conditionRefInfo.getDetailInfoMap().computeIfAbsent(acctRuleInfo.getEvtRuleId(), k -> FahConditionRefDetailInfo.create(acctRuleInfo.getEvtRuleId(), acctRuleInfo.getEvtRuleName()));
            // Each rule's result is combined into exists, keeping any earlier hit.
            exists = checkReferenceExists_currBillAcctRule(acctRuleInfo, dataMap, selectConditionId, continueCheck, refDetailInfo) || exists;
            if (exists && !continueCheck) {
                break;
            }
        }
        // Returning here keeps the live page from being searched once a yes-or-no answer is
        // already known.
        if (exists && !continueCheck) {
            // 当前不需要具体引用信息时，无需进入下一次会计规则引用检查
            return true;
        }
        // 当前正在编辑的会计规则动态配置项
        exists = checkReferenceExists_currPageBillAcctRule(currRulePageView, dataMap, selectConditionId, continueCheck ,conditionRefInfoMap) || exists;
        return exists;
    }

    /**
     * 添加引用信息
     *
     * @param usageEnum
     * @param ruleIdSet
     * @param branchIdSet
     * @param conditionRefInfoMap
     */
    protected static void addRefDetailByRuleIds(FahMulConditionUsageEnum usageEnum, Set<Long> ruleIdSet, Set<Long> branchIdSet, Map<String, FahConditionRefInfo> conditionRefInfoMap) {
        // Any missing argument leaves the map unchanged.
        if (usageEnum == null || ruleIdSet == null || branchIdSet == null || conditionRefInfoMap == null) {
            return;
        }
        // 获取到方案使用方
        switch (usageEnum) {
            // For accounting-rule usage, ruleIdSet holds accounting rule ids. The head and line
            // config columns of those rules are compared with the branch ids found for the scheme.
            case ACCOUNT_RULE: {
                // 获取到所有事件规则，并收集信息
                Map<Long, FahConditionRefDetailInfo> evtRuleIdMap = queryEvtRuleIdMap(ruleIdSet, usageEnum, conditionRefInfoMap);
                // sql used to check acctRule head conditions
                SqlBuilder sqlBuilderHead = new SqlBuilder();
                // Joins public head info to its rule and group to get the event rule id and
                // accounting purpose for every head, plus each head config id column.
                sqlBuilderHead.append("select a.facctruleid,b.feventruleid ,c.facctpurposeid, ");
                sqlBuilderHead.append(" a.fvouchertype ,a.fcreator ,a.fattachment ,a.freferenceinformation,a.fextendfield ");
                sqlBuilderHead.append(" from t_fah_evt_acctpublicinfo a, t_fah_evt_acctrule b, t_fah_evt_acctgroup c ");
                sqlBuilderHead.append(" where a.facctruleid = b.fid and a.facctgroupid = c.fid ");
                sqlBuilderHead.appendIn(" and b.fid ", ruleIdSet.toArray());
                // Pairs each database column with the UI description field name under which a hit
                // is recorded.
                List<PairTuple<String, String>> acctHeadFieldList = getAcctHeadFieldList();
                DataSet dataSet = DB.queryDataSet("queryAcctHeadRuleCfg", FAHCommonConstant.FAH, sqlBuilderHead);
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long evtRuleId = row.getLong("feventruleid");
                        Long acctPurposeId = row.getLong("facctpurposeid");
                        // Head rows are grouped under the detail of the event rule that the
                        // accounting rule belongs to.
                        FahConditionRefDetailInfo refDetailInfo = evtRuleIdMap.get(evtRuleId);
                        Map<Long, FahConditionRefRowDetailInfo> acctHeadRefInfo = refDetailInfo.getAcctHeadRefInfo();
                        // There is one head row per accounting purpose, so several result rows for
                        // the same purpose merge their fields into one set.
                        FahConditionRefRowDetailInfo refRowDetailInfo = acctHeadRefInfo.computeIfAbsent(acctPurposeId, k -> FahConditionRefRowDetailInfo.createAcctHeadRow());
                        refRowDetailInfo.setAcctPPId(acctPurposeId);
                        for (PairTuple<String, String> fieldPair : acctHeadFieldList) {
                            String dbField = fieldPair.getKey();
                            String field = fieldPair.getValue();
                            // A column counts as a reference when its stored config id is one of
                            // the scheme's branch ids. For example, if fvouchertype holds a branch
                            // id from branchIdSet, "vouchertype" is added.
                            if (branchIdSet.contains(row.getLong(dbField))) {
                                refRowDetailInfo.getRefFieldSet().add(field);
                            }
                        }
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
                // sql used to check acct line conditions
                SqlBuilder sqlBuilderLine = new SqlBuilder();
                // Line rows also carry event line type and seq. The event line rule is joined
                // through a.feventlineruleid = d.fentryid to get the line type.
                sqlBuilderLine.append("select a.facctruleid,b.feventruleid ,c.facctpurposeid, d.fevtlinetypeid, a.fseq, ");
                sqlBuilderLine.append(" a.famount ,a.fcurrency ,a.fexchangerate ,a.faccount,a.fassgrp, ");
                sqlBuilderLine.append(" a.fsummary ,a.fcashflowitem ,a.fcashflowsupitem ,a.fcashflowitemassgrp, ");
                sqlBuilderLine.append(" a.fquantity,a.fmeasurement ,a.funitprice ,a.fbiznumber ,a.fexpiredate, ");
                sqlBuilderLine.append(" a.fcomassist ,a.fextendfield ,a.febizdate ");
                sqlBuilderLine.append(" from t_fah_evt_acctline a, t_fah_evt_acctrule b, t_fah_evt_acctgroup c , t_fah_evtline_gen_rule d ");
                sqlBuilderLine.append(" where a.facctruleid = b.fid and a.facctgroupid = c.fid and a.feventlineruleid = d.fentryid");
                sqlBuilderLine.appendIn(" and b.fid ", ruleIdSet.toArray());
                List<PairTuple<String, String>> acctLineFieldList = getAcctLineFieldList();
                DataSet dataSet1 = DB.queryDataSet("queryAcctLineRuleCfg", FAHCommonConstant.FAH, sqlBuilderLine);
                try {
                    while (dataSet1.hasNext()) {
                        Row row = dataSet1.next();
                        Long evtRuleId = row.getLong("feventruleid");
                        Long evtLineTypeId = row.getLong("fevtlinetypeid");
                        Long acctPurposeId = row.getLong("facctpurposeid");
                        Integer seq = row.getInteger("fseq");
                        FahConditionRefDetailInfo refDetailInfo = evtRuleIdMap.get(evtRuleId);
                        Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> acctLineRefInfoPPMap = refDetailInfo.getAcctLineRefInfoMap();
                        // Lines are nested first by purpose, then by seq in a TreeMap, so they
                        // come out in seq order when serialized.
                        TreeMap<Integer, FahConditionRefRowDetailInfo> acctLineRefInfoMap = acctLineRefInfoPPMap.computeIfAbsent(acctPurposeId, k -> new TreeMap<>());
                        FahConditionRefRowDetailInfo refRowDetailInfo = acctLineRefInfoMap.computeIfAbsent(seq, k -> FahConditionRefRowDetailInfo.createAcctLineRow());
                        refRowDetailInfo.setEvtLineTypeId(evtLineTypeId);
                        refRowDetailInfo.setAcctPPId(acctPurposeId);
                        // famount, fcurrency and fexchangerate all map to amount_base, so a hit in
                        // any of them is recorded once under that one field.
                        for (PairTuple<String, String> fieldPair : acctLineFieldList) {
                            String dbField = fieldPair.getKey();
                            String field = fieldPair.getValue();
                            if (branchIdSet.contains(row.getLong(dbField))) {
                                refRowDetailInfo.getRefFieldSet().add(field);
                            }
                        }
                    }
                } finally {
                    if (dataSet1 != null) {
                        dataSet1.close();
                    }
                }
            }
            break;
            // For event-line-condition usage, ruleIdSet holds event generation rule ids, and each
            // line's fconditionid is compared with the branch ids.
            case EVT_LINE_CONDITION: {
                Map<Long, FahConditionRefDetailInfo> evtRuleIdMap = queryEvtRuleIdMap(ruleIdSet, usageEnum, conditionRefInfoMap);
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select a.fid,a.fseq ,a.fevtlinetypeid,a.fconditionid from t_fah_evtline_gen_rule a ");
                sqlBuilder.appendIn(" where a.fid ", ruleIdSet.toArray());
                DataSet dataSet = DB.queryDataSet("queryEvtLineRuleConditionCfg", FAHCommonConstant.FAH, sqlBuilder);
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long evtRuleId = row.getLong("fid");
                        Long evtLineTypeId = row.getLong("fevtlinetypeid");
                        Long conditionId = row.getLong("fconditionid");
                        Integer seq = row.getInteger("fseq");
                        if (branchIdSet.contains(conditionId)) {
                            FahConditionRefDetailInfo refDetailInfo = evtRuleIdMap.get(evtRuleId);
                            TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap = refDetailInfo.getEvtLineRefInfoMap();
                            FahConditionRefRowDetailInfo refRowDetailInfo = evtLineRefInfoMap.computeIfAbsent(seq, k -> FahConditionRefRowDetailInfo.createEvtLineRow());
                            refRowDetailInfo.setEvtLineTypeId(evtLineTypeId);
                            // Every hit of this kind is recorded as the event line's
                            // "entry_condition" field, keyed by the line seq.
                            refRowDetailInfo.getRefFieldSet().add("entry_condition");
                        }
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
            break;
            // For biz-dimension usage, dimension-group config rows are joined to their event line
            // and dimension type. The preset and custom config ids are compared with the branch
            // ids.
            case EVT_RULE_BIZ_DIM: {
                Map<Long, FahConditionRefDetailInfo> evtRuleIdMap = queryEvtRuleIdMap(ruleIdSet, usageEnum, conditionRefInfoMap);
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select b.fid,c.fbizdimtypeid,b.fseq ,b.fevtlinetypeid, a.fsyspresetcfgid ,a.fcustomcfgid ");
                sqlBuilder.append(" from t_fah_evtline_dimgrp_cfg a,t_fah_evtline_gen_rule b,t_fah_dimgrp_type_en c ");
                sqlBuilder.append(" where a.fentryid  = b.fentryid and a.fdiminnerid = c.fdiminnerid ");
                sqlBuilder.appendIn(" and b.fid ", ruleIdSet.toArray());
                DataSet dataSet = DB.queryDataSet("queryEvtLineRuleBizDimCfg", FAHCommonConstant.FAH, sqlBuilder);
                try {
                    // 先获取到一份所有的维度类型
                    Set<Long> bizDimTypeIdSet = new HashSet<>(8);
                    // A copy is read first to collect the dimension type ids, and the original
                    // DataSet is still read in full in the second pass below.
                    DataSet dataSet2 = dataSet.copy();
                    try {
                        while (dataSet2.hasNext()) {
                            Row row = dataSet2.next();
                            Long bizDimTypeId = row.getLong("fbizdimtypeid");
                            bizDimTypeIdSet.add(bizDimTypeId);
                        }
                    } finally {
                        if (dataSet2 != null) {
                            dataSet2.close();
                        }
                    }
                    // 再查询出对应的维度类型的弹性域信息
                    Map<Long, String> bizDimTypeFlexFieldMap = new HashMap<>(8);
                    if (CollectionUtils.isNotEmpty(bizDimTypeIdSet)) {
                        SqlBuilder sqlBuilder3 = new SqlBuilder();
                        sqlBuilder3.append("select fid, fflexfiled from t_ai_asstacttype ");
                        sqlBuilder3.appendIn(" where fid ", bizDimTypeIdSet.toArray());
                        DataSet dataSet3 = DB.queryDataSet("queryBizDimFlexField", FAHCommonConstant.FAH, sqlBuilder3);
                        try {
                            while (dataSet3.hasNext()) {
                                Row row = dataSet3.next();
                                Long bizDimTypeId = row.getLong("fid");
                                String flexField = row.getString("fflexfiled");
                                bizDimTypeFlexFieldMap.put(bizDimTypeId, flexField);
                            }
                        } finally {
                            if (dataSet3 != null) {
                                dataSet3.close();
                            }
                        }
                    }

                    // Second pass over the original rows. This is where the flex-field map is
                    // needed to name the referencing field.
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long evtRuleId = row.getLong("fid");
                        Long bizDimTypeId = row.getLong("fbizdimtypeid");
                        Long evtLineTypeId = row.getLong("fevtlinetypeid");
                        Long sysPresetCfgId = row.getLong("fsyspresetcfgid");
                        Long customCfgId = row.getLong("fcustomcfgid");
                        Integer seq = row.getInteger("fseq");
                        // A hit in either the system-preset config or the custom config counts as
                        // a reference.
                        if (branchIdSet.contains(sysPresetCfgId) || branchIdSet.contains(customCfgId)) {
                            FahConditionRefDetailInfo refDetailInfo = evtRuleIdMap.get(evtRuleId);
                            TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap = refDetailInfo.getEvtLineRefInfoMap();
                            FahConditionRefRowDetailInfo refRowDetailInfo = evtLineRefInfoMap.computeIfAbsent(seq, k -> FahConditionRefRowDetailInfo.createEvtLineRow());
                            refRowDetailInfo.setEvtLineTypeId(evtLineTypeId);
                            String bizDimFlexField = bizDimTypeFlexFieldMap.get(bizDimTypeId);
                            // The description field is "biz_desc_" plus the flex field, matching
                            // the names built from the page cache elsewhere. A type with no
                            // flex-field entry yields "biz_desc_null" under ordinary string
                            // concatenation.
                            String bizDimDescField = "biz_desc_" + bizDimFlexField;
                            refRowDetailInfo.getRefFieldSet().add(bizDimDescField);
                        }
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * usageEnum 查询出规则id映射关系
     *
     * @param ruleIdSet
     * @param usageEnum
     * @param conditionRefInfoMap
     * @return
     */
    private static Map<Long, FahConditionRefDetailInfo> queryEvtRuleIdMap(Set<Long> ruleIdSet, FahMulConditionUsageEnum usageEnum, Map<String, FahConditionRefInfo> conditionRefInfoMap) {
        Map<Object, DynamicObject> acctRuleMap;
        String evtRuleIdField;
        String evtRuleNameField;
        String billTypeField;
        // A null usage gets an empty map, so the callers' later lookups find no detail.
        if (null == usageEnum) {
            return Collections.emptyMap();
        }
        switch (usageEnum) {
            // For these two usages the ids belong to event generation rules, so the id, name and
            // group are read straight from fah_evt_gen_rule.
            case EVT_RULE_BIZ_DIM:
            case EVT_LINE_CONDITION:
                acctRuleMap = BusinessDataServiceHelper
                        .loadFromCache("fah_evt_gen_rule", "id, name, group.id", new QFilter("id", "in", ruleIdSet)
                                .toArray());
                evtRuleIdField = "id";
                evtRuleNameField = "name";
                billTypeField = "group.id";
                break;
            // Any other usage treats the ids as accounting rules and reaches the event rule
            // through its eventrule reference.
            default:
                acctRuleMap = BusinessDataServiceHelper
                        .loadFromCache("fah_acctrule", "eventrule.id, eventrule.name, eventrule.group.id",
                                new QFilter("id", "in", ruleIdSet).toArray());
                evtRuleIdField = "eventrule.id";
                evtRuleNameField = "eventrule.name";
                billTypeField = "eventrule.group.id";
        }
        Map<Long, FahConditionRefDetailInfo> evtRuleIdMap = new HashMap<>(4);
        // Loaded objects are keyed by their own id. Each one is turned into the bill type, which
        // is its group id as a string, plus an event rule id and name.
        for (DynamicObject acctRuleDO : acctRuleMap.values()) {
            long evtRuleId = acctRuleDO.getLong(evtRuleIdField);
            String evtRuleName = acctRuleDO.getString(evtRuleNameField);
            String billType = acctRuleDO.getString(billTypeField);
            FahConditionRefInfo conditionRefInfo = conditionRefInfoMap.computeIfAbsent(billType, k -> FahConditionRefInfo.create(billType));
            conditionRefInfo.setBillType(billType);
            // Several accounting rules on the same event rule share one detail object, because it
            // is created only on the first encounter.
            FahConditionRefDetailInfo refDetailInfo = conditionRefInfo.getDetailInfoMap().computeIfAbsent(evtRuleId, k -> FahConditionRefDetailInfo.create(evtRuleId, evtRuleName));
            evtRuleIdMap.put(evtRuleId, refDetailInfo);
        }
        // Returned map is keyed by event rule id; the database passes above use it to place their
        // rows.
        return evtRuleIdMap;
    }

    /**
     * Head column to description-field pairs. The description names must match
     * getAcctRuleHeadValFieldArr and getAcctRuleHeadValFieldList, so that saved, DTO and page hits
     * land on the same field names.
     */
    protected static List<PairTuple<String, String>> getAcctHeadFieldList() {
        List<PairTuple<String, String>> acctHeadFieldList = new ArrayList<>(4);
        acctHeadFieldList.add(new PairTuple<>("fvouchertype", "vouchertype"));
        acctHeadFieldList.add(new PairTuple<>("fcreator", "fcreator"));
        acctHeadFieldList.add(new PairTuple<>("fattachment", "attachment"));
        acctHeadFieldList.add(new PairTuple<>("freferenceinformation", "referenceinformation"));
        acctHeadFieldList.add(new PairTuple<>("fextendfield", "extendfield"));
        return acctHeadFieldList;
    }

    /**
     * Line column to description-field pairs. They must line up with getAcctRuleLineValFieldArr
     * and getAcctRuleLineValDescFieldList. The three amount-related columns share amount_base.
     */
    protected static List<PairTuple<String, String>> getAcctLineFieldList() {
        List<PairTuple<String, String>> acctLineFieldList = new ArrayList<>(4);
        acctLineFieldList.add(new PairTuple<>("famount", "amount_base"));
        acctLineFieldList.add(new PairTuple<>("fcurrency", "amount_base"));
        acctLineFieldList.add(new PairTuple<>("fexchangerate", "amount_base"));
        acctLineFieldList.add(new PairTuple<>("faccount", "account"));
        acctLineFieldList.add(new PairTuple<>("fassgrp", "assgrp"));
        acctLineFieldList.add(new PairTuple<>("fsummary", "summary"));
        acctLineFieldList.add(new PairTuple<>("fcashflowitem", "cashflowmainitem"));
        acctLineFieldList.add(new PairTuple<>("fcashflowsupitem", "cashflowsupitem"));
        acctLineFieldList.add(new PairTuple<>("fcashflowitemassgrp", "cashflowitemassgrp"));
        acctLineFieldList.add(new PairTuple<>("fquantity", "quantity"));
        acctLineFieldList.add(new PairTuple<>("fmeasurement", "measurement"));
        acctLineFieldList.add(new PairTuple<>("funitprice", "unitprice"));
        acctLineFieldList.add(new PairTuple<>("fbiznumber", "biznumber"));
        acctLineFieldList.add(new PairTuple<>("fexpiredate", "expiredate"));
        acctLineFieldList.add(new PairTuple<>("fcomassist", "comassist"));
        acctLineFieldList.add(new PairTuple<>("fextendfield", "lineextendfield"));
        acctLineFieldList.add(new PairTuple<>("febizdate", "ebizdate"));
        return acctLineFieldList;
    }

    /**
     * 检查当前会计规则配置中是否引用到
     *
     * @param acctRuleInfo   当前会计规则配置info
     * @param dataMap        当前会计规则配置info数据
     * @param selectConditionId      筛选方案ID
     * @param continueCheck  是否继续进一步检查
     * @param refDetailInfo  引用信息，考虑加上字段信息
     * @return               当前会计规则配置info是否引用到
     */
    protected static boolean checkReferenceExists_currBillAcctRule(FahAcctRuleInfo acctRuleInfo, Map<Long, DynamicExtractFieldValueSetData> dataMap, Long selectConditionId, boolean continueCheck, FahConditionRefDetailInfo refDetailInfo) {
        // refDetailInfo is not checked here; callers always pass one created by computeIfAbsent.
        if (null == acctRuleInfo || null == dataMap || null == selectConditionId) {
            return false;
        }
        boolean exists = false;
        // 先检查分录配置项
        TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap = refDetailInfo.getEvtLineRefInfoMap();
        // An event-line row is created for every event line seq before checking, so lines without
        // a reference still appear with an empty field set.
        for (FahEvtRuleLine evtRuleLine : acctRuleInfo.getEvtRuleLines()) {
            FahConditionRefRowDetailInfo evtLineRefRowDetailInfo = evtLineRefInfoMap.computeIfAbsent(evtRuleLine.getEvtSeq(), k -> FahConditionRefRowDetailInfo.createEvtLineRow());
            // 入账条件
            Long entryCondition = evtRuleLine.getEntryCondition();
            // The line's entry condition config is checked and recorded under "entry_condition".
            exists = checkReferenceExists_singleCfg(entryCondition, dataMap, selectConditionId, "entry_condition", evtLineRefRowDetailInfo.getRefFieldSet()) || exists;
            if (exists && !continueCheck) {
                break;
            }
            // 维度配置
            for (FahEvtLineBizDim lineBizDim : evtRuleLine.getBizDimGrp().values()) {
                // The preset and custom value ids of a dimension are both checked, and both are
                // recorded under the same "biz_desc_" plus flex-field name.
                Long sysPresetValId = lineBizDim.getSysPresetValId();
                String bizDimDescFld = "biz_desc_" + lineBizDim.getFlexFiled();
                exists = checkReferenceExists_singleCfg(sysPresetValId, dataMap, selectConditionId, bizDimDescFld, evtLineRefRowDetailInfo.getRefFieldSet()) || exists;
                if (exists && !continueCheck) {
                    break;
                }
                Long customValId = lineBizDim.getCustomValId();
                exists = checkReferenceExists_singleCfg(customValId, dataMap, selectConditionId, bizDimDescFld, evtLineRefRowDetailInfo.getRefFieldSet()) || exists;
                if (exists && !continueCheck) {
                    break;
                }

            }
            if (exists && !continueCheck) {
                break;
            }
        }
        if (exists && !continueCheck) {
            return true;
        }
        // Head rows are keyed by purpose id, and line rows by purpose id then acct seq, the same
        // layout the saved-data query fills.
        Map<Long, FahConditionRefRowDetailInfo> acctHeadRefInfoMap = refDetailInfo.getAcctHeadRefInfo();
        Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> acctLineRefInfoPPMap = refDetailInfo.getAcctLineRefInfoMap();
        // 方案头检查
        for (FahAcctRuleDetailInfo acctRuleDetailInfo : acctRuleInfo.getAcctRuleDetailInfos().values()) {
            // The purpose's line map is created before the head check, so it exists even when the
            // loop breaks at the head.
            TreeMap<Integer, FahConditionRefRowDetailInfo> acctLineRefInfoMap = acctLineRefInfoPPMap.computeIfAbsent(acctRuleDetailInfo.getAcctPurposeId(), k -> new TreeMap<>());
            FahConditionRefRowDetailInfo acctHeadRowDetailInfo = acctHeadRefInfoMap.computeIfAbsent(acctRuleDetailInfo.getAcctPurposeId(), k -> FahConditionRefRowDetailInfo.createAcctHeadRow());
            // Head config ids are checked against dataMap, and hits are recorded in that purpose's
            // head field set.
            exists = checkReferenceExists_acctRuleHead(acctRuleDetailInfo, dataMap, selectConditionId, continueCheck, acctHeadRowDetailInfo.getRefFieldSet()) || exists;
            if (exists && !continueCheck) {
                break;
            }
            // Each rule line of the purpose gets its own row keyed by acct seq.
            for (FahAcctRuleLine ruleLine : acctRuleDetailInfo.getRuleLines()) {
                FahConditionRefRowDetailInfo acctLineRowDetailInfo = acctLineRefInfoMap.computeIfAbsent(ruleLine.getAcctSeq(), k -> FahConditionRefRowDetailInfo.createAcctLineRow());
                exists = checkReferenceExists_acctRuleLine(ruleLine, dataMap, selectConditionId, continueCheck, acctLineRowDetailInfo.getRefFieldSet()) || exists;
                if (exists && !continueCheck) {
                    break;
                }
            }
            if (exists && !continueCheck) {
                break;
            }
        }

        // Returns true when any check performed found a reference.
        return exists;
    }

    /**
     * 检查当前会计规则配置方案头中是否被引用
     *
     * @param acctRuleDetailInfo  方案头
     * @param dataMap             数据
     * @param selectConditionId   方案ID
     * @param continueCheck       是否继续检查
     * @param refFieldSet         保存引用字段集合
     * @return 是否被引用
     */
    protected static boolean checkReferenceExists_acctRuleHead(FahAcctRuleDetailInfo acctRuleDetailInfo, Map<Long, DynamicExtractFieldValueSetData> dataMap, Long selectConditionId, boolean continueCheck, Set<String> refFieldSet) {
        // Returns false without checking when any input is missing.
        if (null == acctRuleDetailInfo || null == dataMap || null == selectConditionId) {
            return false;
        }
        boolean exists = false;
        // Each element is a pair of config id and description field. The id is cast to Long, so
        // the getters must return Long or null.
        Object[][] cfgIdAndFieldArr = getAcctRuleHeadValFieldArr(acctRuleDetailInfo);
        for (Object[] cfgIdAndField : cfgIdAndFieldArr) {
            Long cfgId = (Long) cfgIdAndField[0];
            String field = (String) cfgIdAndField[1];
            // A null config id is passed through and simply yields no hit.
            exists = checkReferenceExists_singleCfg(cfgId, dataMap, selectConditionId, field, refFieldSet) || exists;
            if (exists && !continueCheck) {
                break;
            }
        }
        return exists;
    }

    /**
     * 检查当前会计规则配置方案行中是否被引用
     *
     * @param ruleLine
     * @param dataMap
     * @param selectConditionId
     * @param continueCheck
     * @param refFieldSet 保存引用字段集合
     * @return
     */
    protected static boolean checkReferenceExists_acctRuleLine(FahAcctRuleLine ruleLine, Map<Long, DynamicExtractFieldValueSetData> dataMap, Long selectConditionId, boolean continueCheck, Set<String> refFieldSet) {
        // Same guard as the head check: missing input means no reference.
        if (null == ruleLine || null == dataMap || null == selectConditionId) {
            return false;
        }
        boolean exists = false;
        // Same pair layout as the head, built from one rule line's config ids.
        Object[][] cfgIdAndFieldArr = getAcctRuleLineValFieldArr(ruleLine);
        for (Object[] cfgIdAndField : cfgIdAndFieldArr) {
            Long cfgId = (Long) cfgIdAndField[0];
            String field = (String) cfgIdAndField[1];
            exists = checkReferenceExists_singleCfg(cfgId, dataMap, selectConditionId, field, refFieldSet) || exists;
            if (exists && !continueCheck) {
                break;
            }
        }
        return exists;
    }

    /**
     * 检查当前正在编辑的会计规则配置中是否引用到
     *
     * @param currRulePageView    当前正在编辑的会计规则界面view
     * @param dataMap             当前正在编辑的会计规则配置info数据
     * @param selectConditionId   当前的筛选方案
     * @param continueCheck       是否继续检查
     * @param conditionRefInfoMap 引用信息，考虑加上字段信息
     * @return     当前正在编辑的会计规则配置info是否被引用
     */
    protected static boolean checkReferenceExists_currPageBillAcctRule(IFormView currRulePageView, Map<Long, DynamicExtractFieldValueSetData> dataMap, Long selectConditionId, boolean continueCheck, Map<String, FahConditionRefInfo> conditionRefInfoMap) {
        // Without a page, data map or scheme id, the live page is not searched.
        if (null == currRulePageView || null == dataMap || null == selectConditionId) {
            return false;
        }
        // With continueCheck, the current page's event rule is registered in the shared map so
        // hits are kept. Otherwise a detached detail takes the hits, and they are dropped.
        FahConditionRefDetailInfo refDetailInfo = continueCheck ? addRefDetailByCurrPage(currRulePageView, conditionRefInfoMap) : new FahConditionRefDetailInfo();
        boolean exists = false;
        // 方案头检查
        int row = currRulePageView.getModel().getEntryCurrentRowIndex("accountpurpose_entry");
        Long accountPurposeId = (Long) currRulePageView.getModel().getValue("accountpurpose_id", row);
        FahConditionRefRowDetailInfo refRowDetailInfo = refDetailInfo.getAcctHeadRefInfo().computeIfAbsent(accountPurposeId, k -> FahConditionRefRowDetailInfo.createAcctHeadRow());
        // Header values are read from the model by the "id"-suffixed value field, and hits are
        // recorded under the matching description name.
        List<PairTuple<String, String>> ruleHeadValDescFieldList = getAcctRuleHeadValFieldList();
        for (PairTuple<String, String> headFieldValDesc : ruleHeadValDescFieldList) {
            String headFieldVal = headFieldValDesc.getKey();
            String headFieldDesc = headFieldValDesc.getValue();
            // getValue is cast to Long, so the model holds these header fields as Long ids.
            Long cfgId = (Long)currRulePageView.getModel().getValue(headFieldVal);
            exists = checkReferenceExists_singleCfg(cfgId, dataMap, selectConditionId,headFieldDesc , refRowDetailInfo.getRefFieldSet()) || exists;
            if (exists && !continueCheck) {
                break;
            }
        }
        // A header hit is enough when only a yes-or-no answer is wanted.
        if (exists && !continueCheck) {
            return true;
        }
        // 分录配置检查
        Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> acctLineRefInfoPPMap = refDetailInfo.getAcctLineRefInfoMap();
        TreeMap<Integer, FahConditionRefRowDetailInfo> acctLineRefInfoMap = acctLineRefInfoPPMap.computeIfAbsent(accountPurposeId, k -> new TreeMap<>());
        TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap = refDetailInfo.getEvtLineRefInfoMap();
        // Each row of "entryentity" supplies both the event-line entry condition and the
        // accounting-line config ids.
        for (DynamicObject ruleLine : currRulePageView.getModel().getEntryEntity("entryentity")) {
            int seq = ruleLine.getInt("seq");
            FahConditionRefRowDetailInfo acctLineRowDetailInfo = acctLineRefInfoMap.computeIfAbsent(seq, k -> FahConditionRefRowDetailInfo.createAcctLineRow());
            FahConditionRefRowDetailInfo evtLineRowDetailInfo = evtLineRefInfoMap.computeIfAbsent(seq, k -> FahConditionRefRowDetailInfo.createEvtLineRow());
            // 入账条件
            Long conditionCfgId = ruleLine.getLong("entry_conditionid");
            // The entry condition is recorded on the event-line row, not the accounting-line row,
            // matching the saved-data layout.
            exists = checkReferenceExists_singleCfg(conditionCfgId, dataMap, selectConditionId, "entry_condition", evtLineRowDetailInfo.getRefFieldSet()) || exists;
            if (exists && !continueCheck) {
                break;
            }
            // Line value fields end in "id", and their hits are recorded under the description
            // names shared with the DTO and database checks.
            List<PairTuple<String, String>> ruleLineValDescFieldList = getAcctRuleLineValDescFieldList();
            for (PairTuple<String, String> ruleLineValDescFieldPair : ruleLineValDescFieldList) {
                // 取值字段
               String ruleLineValField = ruleLineValDescFieldPair.getKey();
               // 描述字段
               String ruleLineDescField = ruleLineValDescFieldPair.getValue();
               // getLong returns a primitive that is boxed before the call, so the null guard in
               // checkReferenceExists_singleCfg does not apply to it.
               long cfgId = ruleLine.getLong(ruleLineValField);
               exists = checkReferenceExists_singleCfg(cfgId, dataMap, selectConditionId, ruleLineDescField, acctLineRowDetailInfo.getRefFieldSet()) || exists;
                if (exists && !continueCheck) {
                    break;
                }
            }
            // Leaves the row loop too, because the inner break above only exits the field loop.
            if (exists && !continueCheck) {
                break;
            }
        }
        if (exists && !continueCheck) {
            return true;
        }
        // 维度配置检查
        Set<String> allBizDimDescFld = FahAcctRuleUniversalDataUtil.getAllBizDimDescFld(currRulePageView.getPageCache());
        for (DynamicObject bizDimRow : currRulePageView.getModel().getEntryEntity("bizdimentry")) {
            int seq = bizDimRow.getInt("seq");
            FahConditionRefRowDetailInfo evtLineRowDetailInfo = evtLineRefInfoMap.computeIfAbsent(seq, k -> FahConditionRefRowDetailInfo.createEvtLineRow());
            for (String bizDimDescFld : allBizDimDescFld) {
                // Each description field is turned back into its dimension field, and the value id
                // is read from "biz_val_" plus that field.
                String bizDimFld = FahAcctRuleUniversalDataUtil.getBizDimFldByDescFld(bizDimDescFld);
                String bizDimValFld = "biz_val_" + bizDimFld;
                long cfgId = bizDimRow.getLong(bizDimValFld);
                // Dimension hits belong to the event line with the same seq as the dimension row.
                exists = checkReferenceExists_singleCfg(cfgId, dataMap, selectConditionId, bizDimDescFld, evtLineRowDetailInfo.getRefFieldSet()) || exists;
                if (exists && !continueCheck) {
                    break;
                }
            }
            if (exists && !continueCheck) {
                break;
            }
        }
        // Returns true when any check on the page found a reference.
        return exists;
    }

    /**
     * Registers the page's bill type and event rule in the shared map and returns that rule's
     * detail object, reusing it if it already exists.
     */
    protected static FahConditionRefDetailInfo addRefDetailByCurrPage(IFormView currRulePageView, Map<String, FahConditionRefInfo> conditionRefInfoMap) {
        String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(currRulePageView.getModel());
        FahConditionRefInfo conditionRefInfo = conditionRefInfoMap.computeIfAbsent(srcBillType, k -> FahConditionRefInfo.create(srcBillType));
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(currRulePageView.getModel());
        // The "eventRuleDynDTOMap" cache entry is JSON keyed by event rule id as a string. It is
        // read only to get a display name.
        String eventRuleDynDTOMapCache = (String) currRulePageView.getPageCache().get("eventRuleDynDTOMap");
        // The name stays empty when the cache entry, its map or the rule's name is missing.
        String evtRuleName0 = "";
        if (StringUtils.isNotBlank(eventRuleDynDTOMapCache)) {
            Map<String, FahEvtRuleDynDTO> eventRuleDynDTOMap = (Map<String, FahEvtRuleDynDTO>) FahSerializeHelper.fromJsonString(eventRuleDynDTOMapCache, new TypeReference<Map<String, FahEvtRuleDynDTO>>() {
            });
            if (null != eventRuleDynDTOMap) {
                FahEvtRuleDynDTO fahEvtRuleDynDTO = (FahEvtRuleDynDTO) eventRuleDynDTOMap.get(String.valueOf(evtRuleId));
                if (null != fahEvtRuleDynDTO && null != fahEvtRuleDynDTO.getName()) {
                    evtRuleName0 = fahEvtRuleDynDTO.getName().toString();
                }
            }
        }
        // Copied into an effectively final local so the lambda below can use it.
        String evtRuleName = evtRuleName0;
        // If the detail already exists, the name found here is not applied to it.
        return conditionRefInfo.getDetailInfoMap().computeIfAbsent(evtRuleId, k -> FahConditionRefDetailInfo.create(evtRuleId, evtRuleName));
    }

    /**
     * Pairs each rule-line config id with its description field. The names must match the database
     * and page lists so hits merge into the same field names.
     */
    protected static Object[][] getAcctRuleLineValFieldArr(FahAcctRuleLine ruleLine) {
        return new Object[][]{{ruleLine.getAmountLocal(), "amount_base"},
                {ruleLine.getCurrencyLocal(), "amount_base"},
                {ruleLine.getExchangeRate(), "amount_base"},
                {ruleLine.getAccount(), "account"},
                {ruleLine.getAssgrp(), "assgrp"},
                {ruleLine.getSummary(), "summary"},
                {ruleLine.getCashflowItemId(), "cashflowmainitem"},
                {ruleLine.getCashflowSupItemId(), "cashflowsupitem"},
                {ruleLine.getCashflowItemAssgrpId(), "cashflowitemassgrp"},
                {ruleLine.getQuantity(), "quantity"},
                {ruleLine.getMeasurement(), "measurement"},
                {ruleLine.getUnitprice(), "unitprice"},
                {ruleLine.getBiznumber(), "biznumber"},
                {ruleLine.getExpiredate(), "expiredate"},
                {ruleLine.getEbizdate(), "ebizdate"},
                {ruleLine.getLineExtendField(), "lineextendfield"},
                {ruleLine.getComassist(), "comassist"},
        };
    }

    /**
     * Same pairing for the head of one accounting purpose. vchCreator is recorded under
     * "fcreator", as in the other head lists.
     */
    protected static Object[][] getAcctRuleHeadValFieldArr(FahAcctRuleDetailInfo acctRuleDetailInfo) {
        return new Object[][]{{acctRuleDetailInfo.getVoucherType(), "vouchertype"},
                {acctRuleDetailInfo.getVchCreator(), "fcreator"},
                {acctRuleDetailInfo.getAttachment(), "attachment"},
                {acctRuleDetailInfo.getReferenceInformation(), "referenceinformation"},
                {acctRuleDetailInfo.getExtendField(), "extendfield"},
        };
    }

    /**
     * Model value fields for the live page header, each paired with the description field used
     * when recording a hit.
     */
    protected static List<PairTuple<String, String>> getAcctRuleHeadValFieldList() {
        List<PairTuple<String, String>> ruleHeadValDescFieldList = new ArrayList<>(20);
        ruleHeadValDescFieldList.add(new PairTuple<>("vouchertypeid", "vouchertype"));
        ruleHeadValDescFieldList.add(new PairTuple<>("fcreatorid", "fcreator"));
        ruleHeadValDescFieldList.add(new PairTuple<>("attachmentid", "attachment"));
        ruleHeadValDescFieldList.add(new PairTuple<>("referenceinformationid", "referenceinformation"));
        ruleHeadValDescFieldList.add(new PairTuple<>("extendfieldid", "extendfield"));
        return ruleHeadValDescFieldList;
    }

    /**
     * Model value fields for each live accounting line. The three amount-related fields all report
     * as amount_base.
     */
    protected static List<PairTuple<String, String>> getAcctRuleLineValDescFieldList() {
        List<PairTuple<String, String>> ruleLineValDescFieldList = new ArrayList<>(20);
        ruleLineValDescFieldList.add(new PairTuple<>("amount_baseid", "amount_base"));
        ruleLineValDescFieldList.add(new PairTuple<>("currencyid", "amount_base"));
        ruleLineValDescFieldList.add(new PairTuple<>("exchangerateid", "amount_base"));
        ruleLineValDescFieldList.add(new PairTuple<>("accountid", "account"));
        ruleLineValDescFieldList.add(new PairTuple<>("assgrpid", "assgrp"));
        ruleLineValDescFieldList.add(new PairTuple<>("summaryid", "summary"));
        ruleLineValDescFieldList.add(new PairTuple<>("cashflowitemid", "cashflowmainitem"));
        ruleLineValDescFieldList.add(new PairTuple<>("cashflowsupitemid", "cashflowsupitem"));
        ruleLineValDescFieldList.add(new PairTuple<>("cashflowitemassgrpid", "cashflowitemassgrp"));
        ruleLineValDescFieldList.add(new PairTuple<>("quantityid", "quantity"));
        ruleLineValDescFieldList.add(new PairTuple<>("measurementid", "measurement"));
        ruleLineValDescFieldList.add(new PairTuple<>("unitpriceid", "unitprice"));
        ruleLineValDescFieldList.add(new PairTuple<>("biznumberid", "biznumber"));
        ruleLineValDescFieldList.add(new PairTuple<>("expiredateid", "expiredate"));
        ruleLineValDescFieldList.add(new PairTuple<>("ebizdateid", "ebizdate"));
        ruleLineValDescFieldList.add(new PairTuple<>("lineextendfieldid", "lineextendfield"));
        ruleLineValDescFieldList.add(new PairTuple<>("comassistid", "comassist"));
        return ruleLineValDescFieldList;
    }

    /**
     * Looks up the value-set data for one config id and records the description field when any
     * value set extracts from this scheme. For example, id 1001 matches a value set whose type is
     * CONDITION_EXTRACT and whose text is "1001".
     */
    protected static boolean checkReferenceExists_singleCfg(Long branchId, Map<Long, DynamicExtractFieldValueSetData> dataMap, Long selectConditionId, String cfgDescField, Set<String> refFieldSet) {
        if (null == branchId || null == dataMap || null == selectConditionId) {
            return false;
        }
        // A config id with no entry in dataMap, or one whose entry has no value sets, cannot
        // reference the scheme.
        DynamicExtractFieldValueSetData valueSetData = dataMap.get(branchId);
        if (null == valueSetData || CollectionUtils.isEmpty(valueSetData.getFieldValueSetList())) {
            return false;
        }
        boolean exists = false;
        for (DynamicExtractFieldValueSet valueSet : valueSetData.getFieldValueSetList()) {
            // The type must be condition extraction and the text must equal the scheme id as a
            // string. Other extract types are never counted, even with the same text.
            if (valueSet.getGetValueType() == ExtractTypeEnum.CONDITION_EXTRACT && valueSet.getTextValue().equals(String.valueOf(selectConditionId))) {
                // The field is added once per config, and the loop stops at the first matching
                // value set.
                refFieldSet.add(cfgDescField);
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * 添加当前编辑字段信息
     * @param key
     * @param view
     * @param sourceBillType
     * @param evtRuleId
     * @param entryNumber
     */
    public static void addCurrentEditFieldInfo(String key, IFormView view, String sourceBillType, Long evtRuleId, String entryNumber) {
        // 当前编辑字段集合
        Set<String> allDynCfgFldSet = new HashSet<>(20);
        // Head and line field names are collected separately so that the key's row type can be
        // decided below.
        Set<String> acctRuleHeadDynCfgFldSet = new HashSet<>(20);
        Set<String> acctRuleLineDynCfgFldSet = new HashSet<>(20);
        // Dimension description fields come from the page cache, the same source the live-page
        // check uses.
        Set<String> bizDimDynCfgFldSet = FahAcctRuleUniversalDataUtil.getAllBizDimDescFld(view.getPageCache());
        // entry_condition and the dimension fields both belong to event lines.
        allDynCfgFldSet.add("entry_condition");allDynCfgFldSet.addAll(bizDimDynCfgFldSet);
        List<PairTuple<String, String>> acctHeadFieldList = getAcctHeadFieldList();
        List<PairTuple<String, String>> acctLineFieldList = getAcctLineFieldList();
        for (PairTuple<String, String> tuple : acctHeadFieldList) {
            acctRuleHeadDynCfgFldSet.add(tuple.getValue());
        }
        for (PairTuple<String, String> tuple : acctLineFieldList) {
            acctRuleLineDynCfgFldSet.add(tuple.getValue());
        }
        // Two extra line field names are accepted here even though they are not in the column
        // lists, so editing them also records edit info.
        acctRuleLineDynCfgFldSet.add("cashflowitem");
        acctRuleLineDynCfgFldSet.add("otherfield");
        allDynCfgFldSet.addAll(acctRuleHeadDynCfgFldSet);allDynCfgFldSet.addAll(acctRuleLineDynCfgFldSet);
        // Keys outside every known set record nothing, and the form parameters are left as they
        // were.
        if (allDynCfgFldSet.contains(key)) {
            FahCurrentEditFieldInfo editFieldInfo = new FahCurrentEditFieldInfo();
            editFieldInfo.setBillType(sourceBillType);
            editFieldInfo.setEvtRuleId(String.valueOf(evtRuleId));
            editFieldInfo.setCurrentField(key);
            // An entry condition edit is tied to the current "entryentity" row. Its seq is the row
            // index plus one, so row 0 becomes "1", the form checkRefExists expects.
            if ("entry_condition".equals(key)) {
                editFieldInfo.setFieldTypeEnum(FahConditionRefRowFieldTypeEnum.evtLine);
                int rowIndex = FahFormUtils.getEntryCurrentRow(view.getModel(), "entryentity");
                editFieldInfo.setLineSeq(String.valueOf(rowIndex + 1));
                Long lineTypeId = FahAcctRuleUniversalDataUtil.getLineTypeId(view.getModel(), rowIndex);
                editFieldInfo.setEvtLineTypeId(String.valueOf(lineTypeId));
            } else if (bizDimDynCfgFldSet.contains(key)) {
                editFieldInfo.setFieldTypeEnum(FahConditionRefRowFieldTypeEnum.evtLine);
                int rowIndex = FahFormUtils.getEntryCurrentRow(view.getModel(), "bizdimentry");
                editFieldInfo.setLineSeq(String.valueOf(rowIndex + 1));
                Long lineTypeId = FahAcctRuleUniversalDataUtil.getLineTypeId(view.getModel(), rowIndex);
                editFieldInfo.setEvtLineTypeId(String.valueOf(lineTypeId));
            } else if (acctRuleHeadDynCfgFldSet.contains(key)) {
                editFieldInfo.setFieldTypeEnum(FahConditionRefRowFieldTypeEnum.acctHead);
                Long acctPPId = FahAcctRuleUniversalDataUtil.getSelectedAcctPurpose(view.getModel());
                editFieldInfo.setAcctPPId(String.valueOf(acctPPId));
            } else if (acctRuleLineDynCfgFldSet.contains(key)) {
                editFieldInfo.setFieldTypeEnum(FahConditionRefRowFieldTypeEnum.acctLine);
                int rowIndex = FahFormUtils.getEntryCurrentRow(view.getModel(), "entryentity");
                editFieldInfo.setLineSeq(String.valueOf(rowIndex + 1));
                Long lineTypeId = FahAcctRuleUniversalDataUtil.getLineTypeId(view.getModel(), rowIndex);
                Long acctPPId = FahAcctRuleUniversalDataUtil.getSelectedAcctPurpose(view.getModel());
                editFieldInfo.setEvtLineTypeId(String.valueOf(lineTypeId));
                editFieldInfo.setAcctPPId(String.valueOf(acctPPId));
                // An accounting-line edit with no entryNumber is refused with a business exception
                // asking the user to pick the original-currency amount first. The only exception
                // is the "entry_amount" key itself.
                if (StringUtils.isEmpty(entryNumber) && !Objects.equals(key, "entry_amount")) {
                    throw new KDBizException(ResManager.loadKDString(
                            "请选择“金额（原币）”取值。", "FahAcctRuleUniversalCheckRefUtil_1", "fi-ai-formplugin", new Object[0]));
                }
            }
            // The edit info is passed as JSON, which checkAndGetReference later receives back as
            // FahCurrentEditFieldInfo.
            view.getFormShowParameter().setCustomParam("DYN_PARAM_CurrentEditFieldInfo",
                    JSON.toJSONString(editFieldInfo));
            // The rule page id is passed along too, so the page opened next can find this rule
            // page's view and cache.
            String pageId = view.getFormShowParameter().getPageId();
            view.getFormShowParameter().setCustomParam("DYN_PARAM_acctRulePageId", pageId);
        }

    }

}
