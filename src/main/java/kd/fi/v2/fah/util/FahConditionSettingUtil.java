/*
 * Helpers for condition settings (fah_condition_setting): a value set of condition extract type
 * holds a condition setting's id in its text value, and is shown by that setting's name. A setting
 * chooses target fields in its header (bill fields, rule fields with assist dimensions, or event
 * line types, by usage); each branch configures each target field, kept under concatKey. The
 * helpers read the chosen target fields, the data type of source bill fields, the configurations
 * that edit a target field, the settings usable for a target field (by their output rows in
 * t_fah_mulcondition_out), copy configurations, and describe a setting's nodes and references.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.ConditionOperatorCodeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils2;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class FahConditionSettingUtil {

    /** The name of the condition setting whose id is the given text, or null. */
    public static String queryConditionSettingName(String conditionId) {
        Long id = ObjectConverterFactory.getLong(conditionId);
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("fah_condition_setting", "name",
                new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("name");
    }

    /**
     * The description of an event line condition: the names of the condition settings its value
     * sets use, joined by semicolons; null when it uses none.
     */
    public static String buildEvtLineCdtDesc(Long branchId, DynamicExtractFieldValueSetData data, Long evtLineTypeId,
                                             String srcBillType, String amountEntryNumber) {
        if (data == null || data.getFieldValueSetList() == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (DynamicExtractFieldValueSet valueSet : data.getFieldValueSetList()) {
            if (ExtractTypeEnum.CONDITION_EXTRACT == valueSet.getGetValueType()) {
                String name = queryConditionSettingName(valueSet.getTextValue());
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return names.isEmpty() ? null : String.join(";", names);
    }

    /** The key under which a branch's configuration of one target field is kept: its number and assist type id (0 for none). */
    public static String concatKey(String targetFieldNum, Long asstActTypeId) {
        return targetFieldNum + "#" + ObjectConverterFactory.getLong(asstActTypeId, 0L);
    }

    /** How many items a comma-separated option text holds (empty pieces do not count). */
    public static int getOptionsItemCount(String options) {
        int count = 0;
        if (options != null) {
            for (String option : options.split(",")) {
                if (!option.trim().isEmpty()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** How many items a multi-select value holds: rows of a collection or elements of an array. */
    public static int getValueItemCount(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length;
        }
        return value == null ? 0 : 1;
    }

    /**
     * The target fields chosen in a condition setting's header, in column order, each as its
     * number, assist type id (the event line type id for event line conditions, 0 for plain
     * fields) and caption: the source bill's fields for bill field usage, the event line types for
     * event line usage, and otherwise the rule's fields followed by the assist and cash flow assist
     * dimensions. Throws when none is chosen.
     */
    public static List<ThreeTuple<String, Long, String>> checkAndGetTargetFieldInfo(DynamicObject condition) {
        List<ThreeTuple<String, Long, String>> list = new ArrayList<>();
        FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode(condition.getString("usage"));
        if (usage == FahMulConditionUsageEnum.BILL_FIELD) {
            String bill = condition.getString("srcbill_id");
            MainEntityType type = StringUtils.isEmpty(bill) ? null : EntityMetadataCache.getDataEntityType(bill);
            for (String field : options(condition.getString("billfieldoptions"))) {
                IDataEntityProperty p = type == null ? null : type.findProperty(field);
                list.add(new ThreeTuple<>(field, 0L, p == null ? field : p.getDisplayName().getLocaleValue()));
            }
        } else if (usage == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
            for (DynamicObject row : picked(condition, "evtlinetype")) {
                DynamicObject lineType = row.getDynamicObject("fbasedataid");
                list.add(new ThreeTuple<>(FahTargetFieldEnum.EVT_LINE_CONDITION.getNumber(), row.getLong("fbasedataid_id"),
                        lineType == null ? FahTargetFieldEnum.EVT_LINE_CONDITION.getName() : lineType.getString("name")));
            }
        } else {
            for (String number : options(condition.getString("targetfieldoptions"))) {
                FahTargetFieldEnum e = FahTargetFieldEnum.findByNumber(number);
                list.add(new ThreeTuple<>(number, 0L, e == null ? number : e.getName()));
            }
            addAsst(list, picked(condition, "asstacttype"), FahTargetFieldEnum.ASSTACCTTYPE);
            addAsst(list, picked(condition, "cashflowasstacttype"), FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE);
        }
        if (list.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先设置目标字段。", "FahConditionSettingUtil_0", "fi-ai-formplugin"));
        }
        return list;
    }

    private static void addAsst(List<ThreeTuple<String, Long, String>> list, Collection<DynamicObject> rows, FahTargetFieldEnum type) {
        for (DynamicObject row : rows) {
            DynamicObject asst = row.getDynamicObject("fbasedataid");
            list.add(new ThreeTuple<>(type.getNumber(), row.getLong("fbasedataid_id"),
                    type.getName() + "-" + (asst == null ? "" : asst.getString("name"))));
        }
    }

    private static Collection<DynamicObject> picked(DynamicObject condition, String field) {
        Object v = condition.getDataEntityType().getProperty(field) == null ? null : condition.get(field);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new ArrayList<>();
    }

    private static List<String> options(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String option : text.split(",")) {
                if (!option.trim().isEmpty()) {
                    list.add(option.trim());
                }
            }
        }
        return list;
    }

    /** The number of target fields chosen in a condition setting's header (none is 0). */
    public static int queryTargetFieldCount(DynamicObject condition) {
        try {
            return checkAndGetTargetFieldInfo(condition).size();
        } catch (KDBizException e) {
            return 0;
        }
    }

    /**
     * The data type of a source bill field (a path) with, for base data, the entity it refers to
     * and, for assistant data, the group id; a field that cannot be resolved is text.
     */
    public static PairTuple<DataValueTypeEnum, String> findDataType(String field, String sourceBill) {
        MainEntityType type = StringUtils.isEmpty(sourceBill) ? null : EntityMetadataCache.getDataEntityType(sourceBill);
        IDataEntityProperty p = type == null || StringUtils.isEmpty(field) ? null : FahEntityMetaHelper.findFieldByFullPath(type, field);
        if (p instanceof AssistantProp) {
            return new PairTuple<>(DataValueTypeEnum.AssistProp, ObjectConverterFactory.getString(((AssistantProp) p).getAsstTypeId()));
        }
        if (p instanceof BasedataProp) {
            return new PairTuple<>(DataValueTypeEnum.BaseProp, ((BasedataProp) p).getBaseEntityId());
        }
        DataValueTypeEnum dataType = p == null ? null : DataValueTypeEnum.getEnumByProperty(p);
        return new PairTuple<>(dataType == null ? DataValueTypeEnum.String : dataType, null);
    }

    /**
     * For a source bill field that refers to data, what its values are picked from: the entity,
     * the property a picked record gives, the assistant data group (assistant data only) and
     * whether the constant keeps the entity; null for other fields, whose values are typed in.
     */
    public static FourTuple<String, String, Long, Boolean> queryBasePropEntity(String field, String sourceBill) {
        MainEntityType type = StringUtils.isEmpty(sourceBill) ? null : EntityMetadataCache.getDataEntityType(sourceBill);
        IDataEntityProperty p = type == null || StringUtils.isEmpty(field) ? null : FahEntityMetaHelper.findFieldByFullPath(type, field);
        if (p instanceof AssistantProp) {
            return new FourTuple<>("bos_assistantdata_detail", "id", ObjectConverterFactory.getLong(((AssistantProp) p).getAsstTypeId()), true);
        }
        if (p instanceof BasedataProp) {
            return new FourTuple<>(((BasedataProp) p).getBaseEntityId(), "id", null, true);
        }
        return null;
    }

    /** The readable name of a source bill field path, or null for an empty path. */
    public static String findFullNameByNumber(String field, String sourceBill) {
        if (StringUtils.isEmpty(field) || StringUtils.isEmpty(sourceBill)) {
            return null;
        }
        DVFPropWinInputParam param = new DVFPropWinInputParam();
        param.getMainEntityInfo().setEntityType(sourceBill);
        return TreeBuildUtils2.getTransLongName(field, param).getValue();
    }

    /**
     * The extract field configuration that edits a target field: for bill fields (isWorksheetBill)
     * the condition extract page's own field, otherwise the configuration of the target field kind.
     */
    public static DynamicExtractFieldCfg queryDynExtFld(boolean isWorksheetBill, FahTargetFieldEnum type) {
        if (isWorksheetBill) {
            return ExtractFieldUtils.loadDynamicExtractFieldCfg("fah_condition_extract", "valueextract_wb_show");
        }
        return type == null ? null : ExtractFieldUtils.loadDynamicExtractFieldCfg(type.getSourcePage(), type.getSourceField());
    }

    /** The configuration whose value dialog a condition's target field column opens. */
    public static DynamicExtractFieldCfg queryDynExtFldForShowForm(boolean isWorksheetBill, FahTargetFieldEnum type) {
        return queryDynExtFld(isWorksheetBill, type);
    }

    /** The text of a branch's setting, with source fields named by their captions in the source bill. */
    public static String queryExtFieldName(String sourceBill, DynamicExtractFieldValueSetData data) {
        if (data == null || data.getFieldValueSetList() == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (DynamicExtractFieldValueSet vs : data.getFieldValueSetList()) {
            String one = vs.getGetValueType() == ExtractTypeEnum.SOURCE_FIELD && StringUtils.isEmpty(vs.getShowName())
                    ? findFullNameByNumber(vs.getTextValue(), sourceBill) : ExtractFieldUtils.genDynFldCfgDisplayName(vs);
            if (StringUtils.isNotEmpty(one)) {
                parts.add(one);
            }
        }
        return String.join(";", parts);
    }

    /**
     * The condition settings that can give a target field its value: those whose output rows hold
     * the field (and, for the assist dimensions, the assist type).
     */
    public static Set<Long> queryUsableRecordPks(FahTargetFieldEnum type, Long asstActId) {
        Set<Long> pks = new LinkedHashSet<>();
        if (type == null) {
            return pks;
        }
        boolean byAsst = type == FahTargetFieldEnum.ASSTACCTTYPE || type == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE;
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fasstacttypeid from t_fah_mulcondition_out where foutputtargetfield = ?", type.getNumber());
        try (DataSet ds = DB.queryDataSet("queryUsableRecordPks", FAHCommonConstant.FAH, sql)) {
            for (Row row : ds) {
                if (!byAsst || ObjectConverterFactory.getLong(asstActId, 0L).equals(ObjectConverterFactory.getLong(row.get("fasstacttypeid"), 0L))) {
                    pks.add(row.getLong("fid"));
                }
            }
        }
        return pks;
    }

    /**
     * Copies the cached configurations of a condition setting onto a new one: each branch gets a new
     * id (old and new ids go into oldAndNewBranchIdMap) and its value sets are new records of the
     * new setting.
     */
    public static Map<String, Map<String, DynamicExtractFieldValueSetData>> copyTargetFieldCfg(long newRuleId,
            Map<String, Map<String, DynamicExtractFieldValueSetData>> cfgMap, Map<Long, Long> oldAndNewBranchIdMap) {
        Map<String, Map<String, DynamicExtractFieldValueSetData>> copy = new HashMap<>(cfgMap.size());
        for (Map.Entry<String, Map<String, DynamicExtractFieldValueSetData>> branch : cfgMap.entrySet()) {
            Long oldId = ObjectConverterFactory.getLong(branch.getKey());
            long newId = DB.genLongId("t_fah_dynextfld_valset");
            if (oldId != null) {
                oldAndNewBranchIdMap.put(oldId, newId);
            }
            Map<String, DynamicExtractFieldValueSetData> fields = new HashMap<>(branch.getValue().size());
            for (Map.Entry<String, DynamicExtractFieldValueSetData> field : branch.getValue().entrySet()) {
                DynamicExtractFieldValueSetData data = field.getValue() == null ? null
                        : SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(field.getValue()));
                if (data != null) {
                    data.setBranchId(newId);
                    for (DynamicExtractFieldValueSet vs : data.getFieldValueSetList()) {
                        vs.setId(null);
                        vs.setRuleId(newRuleId);
                    }
                }
                fields.put(field.getKey(), data);
            }
            copy.put(String.valueOf(newId), fields);
        }
        return copy;
    }

    /**
     * Where a condition setting is used, as a message: the rules whose value sets take their value
     * from it (as a condition extract); empty when none does.
     */
    public static String queryReferenceForAll(Long conditionId, String usage, String sourceBill) {
        if (conditionId == null) {
            return "";
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fruleid from t_fah_dynextfld_valset where fgetvaluetype = ?",
                String.valueOf(ExtractTypeEnum.CONDITION_EXTRACT.getCode()));
        sql.append(" and ftextvalue = ? order by fruleid", String.valueOf(conditionId));
        List<String> ruleIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("queryReferenceForAll", FAHCommonConstant.FAH, sql)) {
            for (Row row : ds) {
                ruleIds.add(row.getString("fruleid"));
            }
        }
        return ruleIds.isEmpty() ? "" : String.format(ResManager.loadKDString("当前条件配置已被以下规则引用：%s", "FahConditionSettingUtil_1",
                "fi-ai-formplugin"), String.join("、", ruleIds));
    }

    /**
     * The nodes of a condition setting in order, each with a description of its rows: the field,
     * the comparison and the value, then the next node or what the branch gives the target field
     * named in the parameters ("cacheKey_targetField", with "asstactId" or "cacheKey_evtLineTypeId").
     */
    public static LinkedHashMap<String, String> buildConditionDesc(long conditionId, FahMulConditionUsageEnum usage,
                                                                   Map<String, String> param) {
        LinkedHashMap<String, String> desc = new LinkedHashMap<>();
        if (conditionId == 0L) {
            return desc;
        }
        DynamicObject condition = BusinessDataServiceHelper.loadSingle(conditionId, "fah_condition_setting");
        if (condition == null) {
            return desc;
        }
        String bill = condition.getString("srcbill_id");
        String targetField = param.get("cacheKey_targetField");
        Long asstId = ObjectConverterFactory.getLong(usage == FahMulConditionUsageEnum.EVT_LINE_CONDITION
                ? param.get("cacheKey_evtLineTypeId") : param.get("asstactId"), 0L);
        Map<String, List<String>> byNode = new LinkedHashMap<>();
        for (DynamicObject row : condition.getDynamicObjectCollection("entryentity")) {
            String text;
            if ("0".equals(row.getString("entrytype"))) {
                ConditionOperatorCodeEnum op = ConditionOperatorCodeEnum.findByKey(ObjectConverterFactory.getInteger(row.getString("operator")));
                text = java.util.Objects.toString(findFullNameByNumber(row.getString("field"), bill), "") + " "
                        + (op == null ? "" : op.getName()) + " \"" + java.util.Objects.toString(row.getString("value_show"), "") + "\"";
            } else {
                text = ResManager.loadKDString("否则", "FahConditionSettingUtil_2", "fi-ai-formplugin");
            }
            String next = row.getString("nextnode");
            if (StringUtils.isNotEmpty(next)) {
                text += " → " + next;
            } else {
                DynamicExtractFieldValueSetData branch = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("valuesetting"));
                DynamicExtractFieldValueSetData part = targetField == null ? branch
                        : ExtractFieldUtils.getTargetFieldCfg(branch, targetField, asstId);
                text += " → " + queryExtFieldName(bill, part);
            }
            byNode.computeIfAbsent(row.getString("node"), k -> new ArrayList<>()).add(text);
        }
        for (Map.Entry<String, List<String>> node : byNode.entrySet()) {
            desc.put(node.getKey(), String.join("；", node.getValue()));
        }
        return desc;
    }
}
