/*
 * Works out how switching a bill's entry area relates the old area to the new one, and clears form
 * fields that point at fields outside the newly chosen area. It also checks each event rule's
 * source entry against the value zones its dispatch rules store in the database.
 * getEntryChangeType and isCrossEntry both resolve entity names through the bill's MainEntityType
 * and use isAncestor to walk parent chains. clearCrossEntryFields applies isCrossEntry to the
 * header bizorg and bizdate paths and to each row's amount path, which it reads from the DTO.
 * checkSourceEntryConsistencyWithDispatchRule collects rule names, which
 * buildSourceEntryChangedWarning turns into a localized message.
 */
package kd.fi.v2.fah.formplugin.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 会计规则（通用）单据区域切换通用工具类
 * 提供统一的区域切换、交叉分录清除、跨分录判断等功能
 *
 */
public class FahAcctRuleUniversalEntryUtil {

    private FahAcctRuleUniversalEntryUtil() {
        // 私有构造函数，防止实例化
    }

    /**
     * 判定区域切换类型（先子后父/先父后子/同级）
     *
     * @param billEntityNum 单据实体编号
     * @param oldEntry      旧区域名
     * @param newEntry      新区域名
     * @return 0-先子后父, 1-先父后子, 2-同级或无父子关系, -1-数据不足
     */
    public static int getEntryChangeType(String billEntityNum, String oldEntry, String newEntry) {
        // Missing input returns -1 before any metadata lookup, so callers can tell "cannot decide"
        // apart from the sibling result 2.
        if (
            StringUtils.isEmpty(billEntityNum) ||
            StringUtils.isEmpty(oldEntry) ||
            StringUtils.isEmpty(newEntry)
        ) {
            return -1;
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntityNum);
        if (mainType == null) {
            return -1;
        }

        // Both names are looked up in the same bill's getAllEntities map; a name that is not one
        // of its entities gives -1.
        EntityType oldEntity = mainType.getAllEntities().get(oldEntry);
        EntityType newEntity = mainType.getAllEntities().get(newEntry);

        if (oldEntity == null || newEntity == null) {
            return -1;
        }

        // Example: old is a subentry whose parent is the new entry, so the new entry is an
        // ancestor and the result is 0. Picking the same entry again gives 2, because isAncestor
        // only compares against strict parents.
        if (isAncestor(newEntity, oldEntity)) {
            return 0;
        }

        if (isAncestor(oldEntity, newEntity)) {
            return 1;
        }

        return 2;
    }

    /**
     * 清除原业务组织/原单据日期及关联金额（包括整组清除）
     *
     * @param model     数据模型
     * @param billEntityNum 单据实体编号
     * @param newEntry  新区域名
     * @param acctRuleDto 会计规则DTO
     */
    public static void clearCrossEntryFields(IDataModel model, String billEntityNum, String newEntry, FahAcctRuleUniversalDTO acctRuleDto) {
        // A blank new area leaves every field untouched.
        if (StringUtils.isEmpty(newEntry)) {
            return;
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntityNum);
        // Without metadata no cross-entry test is possible, so bizorg, bizdate and every row's
        // amount, amount1 and condition are all cleared.
        if (mainType == null) {
            clearAllEntryRelatedFields(model);
            return;
        }

        // bizorg and bizdate hold field path strings, not values, so they are passed to
        // isCrossEntry as paths.
        String bizorg = (String) model.getValue("bizorg");
        if (StringUtils.isNotEmpty(bizorg) && isCrossEntry(mainType, bizorg, newEntry)) {
            model.setValue("bizorg", null);
        }

        String bizdate = (String) model.getValue("bizdate");
        if (StringUtils.isNotEmpty(bizdate) && isCrossEntry(mainType, bizdate, newEntry)) {
            model.setValue("bizdate", null);
        }

        // Each row is tested on its own amount field path; when that path is cross-entry, amount,
        // amount1 and condition are cleared together for that row only.
        int rowCount = model.getEntryEntity("entryentity").size();
        for (int i = 0; i < rowCount; i++) {
            String amountField = getAmountFieldPath(acctRuleDto, model, i);
            if (amountField != null && !amountField.isEmpty() && isCrossEntry(mainType, amountField, newEntry)) {
                model.setValue("entry_amount", null, i);
                model.setValue("entry_amount1", null, i);
                model.setValue("entry_condition", null, i);
            }
        }
    }

    /**
     * 获取金额字典字段路径
     */
    private static String getAmountFieldPath(FahAcctRuleUniversalDTO acctRuleDto, IDataModel model, int rowIndex) {
        // The row's entry_amountid keys the DTO's dynamic field value, and the text of the first
        // element of its value set list is taken as the field path. The method returns null when
        // that list is missing or empty.
        Long amountId = FahFormUtils.getLongValue(model, "entry_amountid", rowIndex);
        DynamicExtractFieldValueSetData dynFieldVal = acctRuleDto.getDynFieldVal(amountId);
        if (dynFieldVal != null && dynFieldVal.getFieldValueSetList() != null && !dynFieldVal.getFieldValueSetList().isEmpty()) {
            return dynFieldVal.getFieldValueSetList().get(0).getTextValue();
        }
        return null;
    }

    /**
     * 清除所有和主/明细区相关的字段，如原业务组织、原单据日期等
     */
    public static void clearAllEntryRelatedFields(IDataModel model) {
        model.setValue("bizorg", null);
        model.setValue("bizdate", null);
        for (int i = 0; i < model.getEntryEntity("entryentity").size(); i++) {
            model.setValue("entry_amount", null, i);
            model.setValue("entry_amount1", null, i);
            model.setValue("entry_condition", null, i);
        }
    }

    /**
     * 检查是否为祖先分录关系
     * @param parent 可能的父级分录类型
     * @param child  子级分录类型
     * @return true 如果parent是child的祖先分录
     */
    public static boolean isAncestor(EntityType parent, EntityType child) {
        // Climbs from child through getParent and compares names rather than object identity. The
        // child itself is never compared, and the climb ends when an entity has no parent. Each
        // parent is cast to EntityType.
        EntityType current = child;
        while (current != null && current.getParent() != null) {
            current = (EntityType) current.getParent();
            if (current.getName().equals(parent.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断指定字段是否属于跨分录（不在可选取分录及其父子级中）
     *
     * @param mainType        MainEntityType
     * @param fieldPath       字段路径字符串（如原业务组织或原单据日期）
     * @param selectedEntity  当前选定区域名
     * @return true 表示跨分录
     */
    public static boolean isCrossEntry(MainEntityType mainType, String fieldPath, String selectedEntity) {
        if (mainType == null || StringUtils.isEmpty(fieldPath)) {
            return false;
        }

        // 获取字段名（可能包含路径，如 entryentity.xxx，取第一段）
        String fieldName = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.indexOf('.')) : fieldPath;
        IDataEntityProperty property = mainType.findProperty(fieldName);
        // A first segment the bill does not define counts as cross-entry, so callers clear it.
        if (property == null) {
            return true;
        }

        // 检查字段所属分录：与选定分录相同或存在父子级关系时不属于跨分录
        IDataEntityType fieldEntryEntity = property.getParent();
        // Header fields, whose parent is the MainEntityType, and properties with no parent fall
        // through to the final false and are never cross-entry.
        if (fieldEntryEntity != null && !(fieldEntryEntity instanceof MainEntityType)) {
            String fieldEntryName = fieldEntryEntity.getName();
            Map<String, EntityType> entityTypeMap = mainType.getAllEntities();
            if (entityTypeMap == null) {
                return true;
            }
            EntityType fieldEntityType = entityTypeMap.get(fieldEntryName);
            EntityType selectedEntityType = entityTypeMap.get(selectedEntity);
            // If either the field's entry or the selected entry cannot be resolved by name, the
            // field is treated as cross-entry.
            if (fieldEntityType == null || selectedEntityType == null) {
                return true;
            }
            if (fieldEntityType.getName().equals(selectedEntityType.getName())) {
                return false;
            }
            // 判断存在父子级关系
            if (isAncestor(fieldEntityType, selectedEntityType)) {
                return false;
            }
            if (isAncestor(selectedEntityType, fieldEntityType)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 检查当前会计规则中的所有事件规则源分录与分流规则配置的区域是否一致
     *
     * @param acctRuleDto 会计规则DTO对象
     * @return 对于事件规则对应的源分录与分流规则配置的区域不一致，返回相关的事件规则名称
     */
    public static List<String> checkSourceEntryConsistencyWithDispatchRule(FahAcctRuleUniversalDTO acctRuleDto){
        Map<String, FahAcctRuleInfo> evtRuleInfos = acctRuleDto.getEvtRuleInfos();
        if (evtRuleInfos == null || evtRuleInfos.isEmpty()) {
            // A null or empty rule map returns an immutable empty list.
            return Collections.emptyList();
        }

        List<String> inconsistentRuleNames = new ArrayList<>(4);
        for (FahAcctRuleInfo ruleInfo : evtRuleInfos.values()) {
            Long evtRuleId = ruleInfo.getEvtRuleId();
            String currentSourceEntry = ruleInfo.getSourceEntry();

            // Rules with no id (null or 0) or no source entry are skipped and never reported.
            if (evtRuleId == null || evtRuleId == 0 || StringUtils.isEmpty(currentSourceEntry)) {
                continue;
            }

            // Selects the distinct value zones of the dispatch rules whose group id is among the
            // dispatch entries linked, through their sub-entries, to this event rule id. The id is
            // bound as a parameter.
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT DISTINCT r.fvaluezone FROM t_fah_evt_disp_rule r");
            sql.append(" WHERE r.fdispgrp IN (");
            sql.append("   SELECT e.fid FROM t_fah_evt_disp_en e");
            sql.append("   JOIN t_fah_evt_disp_suben s ON s.fid = e.fid");
            sql.append("   WHERE s.fevtgenruleid = ?", evtRuleId);
            sql.append(" )");

            // try-with-resources closes the DataSet even when the loop leaves early through break.
            try (DataSet ds = DB.queryDataSet("FahAcctRuleUniversalEntryUtil.checkSourceEntry", FAHCommonConstant.AI, sql)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String dispValueZone = row.getString("fvaluezone");

                    // Blank zones are ignored. The first zone that differs from the source entry
                    // reports the rule once and stops reading, so a rule never appears twice. The
                    // name is the localized multi-language name, or the rule number when that is
                    // absent.
                    if (StringUtils.isNotEmpty(dispValueZone) && !dispValueZone.trim().isEmpty() && !dispValueZone.equals(currentSourceEntry)) {
                        String ruleName = ruleInfo.getEvtRuleMulName() != null ? ruleInfo.getEvtRuleMulName().getLocaleValue() : ruleInfo.getEvtRuleNumber();
                        inconsistentRuleNames.add(ruleName);
                        break;
                    }
                }
            }
        }
        return inconsistentRuleNames;
    }

    /**
     * 构建源分录提示语
     * <br>事件规则“%s”的单据区域已变更，且被分流规则引用，请重新配置分流规则。</>
     *
     * @param ruleNames 事件规则名称
     * @return String 源分录提示语
     */
    public static String buildSourceEntryChangedWarning(String ruleNames) {
        // ruleNames fills the single %s, so callers join several names into one string before
        // calling.
        return String.format(
                ResManager.loadKDString("事件规则“%s”的单据区域已变更，且被分流规则引用，请重新配置分流规则。", "FahAcctRuleUniversalEntryUtil_0", "fi-ai-formplugin"),
                ruleNames
        );
    }
}
