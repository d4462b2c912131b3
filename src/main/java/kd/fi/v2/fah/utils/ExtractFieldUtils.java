/*
 * Helpers of the dynamic extract fields: storing and loading settings (value sets by branch in
 * t_fah_dynextfld_valset, their mapping entries in t_fah_dynextfld_mapen), the configurations of
 * the fields (fah_dyn_extfld_cfg), the source bill fields a rule field may read, the inputs of the
 * bill field tree, and the texts shown for a setting.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.enums.DVFFilterModeEnum;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.util.FahConditionSettingUtil;

public class ExtractFieldUtils {

    /** The saved setting with this branch id, its value sets in branch order; null when there is none. */
    public static DynamicExtractFieldValueSetData loadDynamicExtractFieldValueSetData(Long branchId) {
        if (branchId == null || branchId == 0L) {
            return null;
        }
        List<DynamicExtractFieldValueSet> valueSets = queryValueSets("fbranchid = ?", branchId, new LinkedHashMap<>());
        if (valueSets.isEmpty()) {
            return null;
        }
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        data.setBranchId(branchId);
        data.setFieldValueSetList(valueSets);
        data.setMultiBranch(valueSets.size() > 1);
        return data;
    }

    /** The value sets of a branch that fill one target field (their filter rule); null when there are none. */
    public static DynamicExtractFieldValueSetData loadDynamicExtractFieldValueSetData(Long branchId, String filterRule) {
        DynamicExtractFieldValueSetData all = loadDynamicExtractFieldValueSetData(branchId);
        return all == null ? null : subset(all, vs -> Objects.equals(filterRule, vs.getFilterRule()));
    }

    /**
     * The value sets of a branch that fill one target field kind of a configuration: those with
     * the configuration and, for the assist dimensions, with the given assist type.
     */
    public static DynamicExtractFieldValueSetData loadDynamicExtractFieldValueSetData(Long branchId, Long cfgId, Long asstActId,
                                                                                     FahTargetFieldEnum type) {
        DynamicExtractFieldValueSetData all = loadDynamicExtractFieldValueSetData(branchId);
        if (all == null) {
            return null;
        }
        boolean byAsst = type == FahTargetFieldEnum.ASSTACCTTYPE || type == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE;
        return subset(all, vs -> vs.getDynExtFieldCfg() != null && Objects.equals(cfgId, ObjectConverterFactory.getLong(vs.getDynExtFieldCfg().getId()))
                && (type == null || Objects.equals(type.getNumber(), vs.getFilterRule()))
                && (!byAsst || Objects.equals(ObjectConverterFactory.getLong(asstActId, 0L), ObjectConverterFactory.getLong(vs.getAsstActId(), 0L))));
    }

    /**
     * The part of a branch's setting that fills one target field: its value sets with that filter
     * rule and assist type (an unset assist type equals 0); null when there are none.
     */
    public static DynamicExtractFieldValueSetData getTargetFieldCfg(DynamicExtractFieldValueSetData data, String targetFieldNum,
                                                                     Long asstActTypeId) {
        if (data == null) {
            return null;
        }
        return subset(data, vs -> Objects.equals(targetFieldNum, vs.getFilterRule())
                && Objects.equals(ObjectConverterFactory.getLong(asstActTypeId, 0L), ObjectConverterFactory.getLong(vs.getAsstActId(), 0L)));
    }

    private static DynamicExtractFieldValueSetData subset(DynamicExtractFieldValueSetData data,
                                                          java.util.function.Predicate<DynamicExtractFieldValueSet> keep) {
        List<DynamicExtractFieldValueSet> kept = new ArrayList<>();
        for (DynamicExtractFieldValueSet vs : data.getFieldValueSetList()) {
            if (keep.test(vs)) {
                kept.add(vs);
            }
        }
        if (kept.isEmpty()) {
            return null;
        }
        DynamicExtractFieldValueSetData part = new DynamicExtractFieldValueSetData();
        part.setBranchId(data.getBranchId());
        part.setMultiBranch(data.isMultiBranch());
        part.setAsstAct(data.isAsstAct());
        part.setFieldValueSetList(kept);
        return part;
    }

    /** The saved settings of a rule, one per branch id, in branch id order. */
    public static Map<Long, DynamicExtractFieldValueSetData> queryDynExtFieldValueSetByRule(Long ruleId) {
        Map<Long, DynamicExtractFieldValueSetData> byBranch = new LinkedHashMap<>();
        if (ruleId == null) {
            return byBranch;
        }
        Map<DynamicExtractFieldValueSet, Long> branches = new java.util.IdentityHashMap<>();
        for (DynamicExtractFieldValueSet vs : queryValueSets("fruleid = ?", ruleId, branches)) {
            Long branchId = branches.get(vs);
            DynamicExtractFieldValueSetData data = byBranch.computeIfAbsent(branchId, k -> {
                DynamicExtractFieldValueSetData d = new DynamicExtractFieldValueSetData();
                d.setBranchId(k);
                return d;
            });
            data.getFieldValueSetList().add(vs);
            data.setMultiBranch(data.getFieldValueSetList().size() > 1);
        }
        return byBranch;
    }

    /**
     * Reads value sets (with their mapping entries) of t_fah_dynextfld_valset by one condition;
     * the branch id of each goes into branches.
     */
    private static List<DynamicExtractFieldValueSet> queryValueSets(String where, Object param,
                                                                    Map<DynamicExtractFieldValueSet, Long> branches) {
        List<DynamicExtractFieldValueSet> list = new ArrayList<>();
        Map<Long, DynamicExtractFieldValueSet> byId = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("ExtractFieldUtils.valueSets", FAHCommonConstant.FAH,
                "select * from t_fah_dynextfld_valset where " + where + " order by fbranchid, fbranchseq, fid", new Object[]{param})) {
            for (Row r : ds) {
                DynamicExtractFieldValueSet vs = new DynamicExtractFieldValueSet();
                vs.setId(r.getLong("fid"));
                vs.setRuleId(r.getLong("fruleid"));
                vs.setBranchSeq(ObjectConverterFactory.getInteger(r.get("fbranchseq"), 0));
                vs.setGroupSeq(ObjectConverterFactory.getInteger(r.get("fgroupseq"), 0));
                vs.setFilterRule(r.getString("ffilterrule"));
                vs.setGetValueType(ExtractTypeEnum.getEnumByCode(r.getString("fgetvaluetype")));
                vs.setOutputDataType(DataValueTypeEnum.getEnum(r.getString("foutputdatatype")));
                vs.setTextValue(r.getString("ftextvalue"));
                vs.setShowName(r.getString("fshowname"));
                vs.setConstantValue(r.getString("fconstantvalue"));
                vs.setExpressionValue(r.getString("fexpressionvalue"));
                vs.setRefPropValue(ObjectConverterFactory.getLong(r.get("frefpropvalue")));
                vs.setDateValue(r.getDate("fdatevalue"));
                vs.setBaseProp(r.getString("fbaseprop"));
                vs.setAssistProp(ObjectConverterFactory.getLong(r.get("fassistprop")));
                vs.setAsstActId(ObjectConverterFactory.getLong(r.get("fasstactid")));
                vs.setComAssistGrpId(ObjectConverterFactory.getLong(r.get("fcomassistgrpid")));
                vs.setMappingGroupId(ObjectConverterFactory.getLong(r.get("fmappinggroupid")));
                vs.setEnableMapFailedDef(Boolean.TRUE.equals(ObjectConverterFactory.getBoolean(r.get("fenablemapfaileddef"))));
                vs.setMapFailedDefVal(r.getString("fmapfaileddefval"));
                vs.setBillType(r.getString("fbilltype"));
                Long cfgId = ObjectConverterFactory.getLong(r.get("fdynextfieldcfg"));
                if (cfgId != null && cfgId != 0L) {
                    vs.setDynExtFieldCfg(loadDynamicExtractFieldCfgById(cfgId));
                }
                vs.setFieldValueSetEntry(new ArrayList<>());
                branches.put(vs, r.getLong("fbranchid"));
                list.add(vs);
                byId.put(vs.getId(), vs);
            }
        }
        if (!byId.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.appendIn("select * from t_fah_dynextfld_mapen where fid", byId.keySet().toArray());
            sql.append(" order by fid, fseq, fentryid");
            try (DataSet ds = DB.queryDataSet("ExtractFieldUtils.mapEntries", FAHCommonConstant.FAH, sql)) {
                for (Row r : ds) {
                    DynamicExtractFieldValueSetEntry e = new DynamicExtractFieldValueSetEntry();
                    e.setId(r.getLong("fid"));
                    e.setEntryId(r.getLong("fentryid"));
                    e.setSeq(ObjectConverterFactory.getInteger(r.get("fseq"), 0));
                    e.setMappingId(ObjectConverterFactory.getLong(r.get("fmappingid")));
                    e.setTargetFieldId(ObjectConverterFactory.getLong(r.get("ftargetfieldid")));
                    e.setTextValue(r.getString("ftextvalue"));
                    e.setParam(r.getString("fparam"));
                    e.setGetValueType(ExtractTypeEnum.getEnumByCode(r.getString("fgetvaluetype")));
                    e.setOutputDataType(DataValueTypeEnum.getEnum(r.getString("foutputdatatype")));
                    e.setBillType(r.getString("fbilltype"));
                    byId.get(e.getId()).getFieldValueSetEntry().add(e);
                }
            }
        }
        return list;
    }

    /**
     * Stores settings: each value set becomes one row of t_fah_dynextfld_valset under its
     * setting's branch id (a value set without an id gets a new one), with its mapping entries in
     * t_fah_dynextfld_mapen.
     */
    public static void saveExtractFieldValueSet(List<DynamicExtractFieldValueSetData> settings) {
        for (DynamicExtractFieldValueSetData data : settings) {
            for (DynamicExtractFieldValueSet vs : data.getFieldValueSetList()) {
                if (vs.getId() == null || vs.getId() == 0L) {
                    vs.setId(DB.genLongId("t_fah_dynextfld_valset"));
                }
                DB.execute(FAHCommonConstant.FAH, "insert into t_fah_dynextfld_valset (fid, fruleid, fbranchid, fbranchseq, fgroupseq,"
                        + " ffilterrule, fdynextfieldcfg, fgetvaluetype, foutputdatatype, ftextvalue, fshowname, fconstantvalue,"
                        + " fexpressionvalue, frefpropvalue, fdatevalue, fbaseprop, fassistprop, fasstactid, fcomassistgrpid,"
                        + " fmappinggroupid, fenablemapfaileddef, fmapfaileddefval, fbilltype)"
                        + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{vs.getId(), vs.getRuleId(),
                    data.getBranchId(), vs.getBranchSeq(), vs.getGroupSeq(), vs.getFilterRule(),
                    vs.getDynExtFieldCfg() == null ? null : ObjectConverterFactory.getLong(vs.getDynExtFieldCfg().getId()),
                    vs.getGetValueType() == null ? null : String.valueOf(vs.getGetValueType().getCode()),
                    vs.getOutputDataType() == null ? null : vs.getOutputDataType().getCodeString(), vs.getTextValue(),
                    vs.getShowName(), vs.getConstantValue(), vs.getExpressionValue(), vs.getRefPropValue(), vs.getDateValue(),
                    vs.getBaseProp(), vs.getAssistProp(), vs.getAsstActId(), vs.getComAssistGrpId(), vs.getMappingGroupId(),
                    vs.isEnableMapFailedDef() ? "1" : "0", vs.getMapFailedDefVal(), vs.getBillType()});
                if (vs.getFieldValueSetEntry() == null) {
                    continue;
                }
                int seq = 1;
                for (DynamicExtractFieldValueSetEntry e : vs.getFieldValueSetEntry()) {
                    Long entryId = e.getEntryId() == null || e.getEntryId() == 0L ? DB.genLongId("t_fah_dynextfld_mapen") : e.getEntryId();
                    DB.execute(FAHCommonConstant.FAH, "insert into t_fah_dynextfld_mapen (fid, fentryid, fseq, fmappingid, ftargetfieldid,"
                            + " ftextvalue, fparam, fgetvaluetype, foutputdatatype, fbilltype) values (?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{vs.getId(), entryId, seq++, e.getMappingId(), e.getTargetFieldId(), e.getTextValue(), e.getParam(),
                            e.getGetValueType() == null ? null : String.valueOf(e.getGetValueType().getCode()),
                            e.getOutputDataType() == null ? null : e.getOutputDataType().getCodeString(), e.getBillType()});
                }
            }
        }
    }

    /**
     * The configuration of a page's dynamic extract field (fah_dyn_extfld_cfg by source page and
     * field number, the last segment of a field path); null when there is none.
     */
    public static DynamicExtractFieldCfg loadDynamicExtractFieldCfg(String sourcePage, String fieldKey) {
        if (StringUtils.isEmpty(sourcePage) || StringUtils.isEmpty(fieldKey)) {
            return null;
        }
        String number = fieldKey.substring(fieldKey.lastIndexOf('.') + 1);
        DynamicObject row = QueryServiceHelper.queryOne("fah_dyn_extfld_cfg", "id",
                new QFilter[]{new QFilter("sourcepage", "=", sourcePage), new QFilter("number", "=", number)});
        return row == null ? null : loadDynamicExtractFieldCfgById(row.getLong("id"));
    }

    /** The configuration with this id, or null. */
    public static DynamicExtractFieldCfg loadDynamicExtractFieldCfgById(Long cfgId) {
        DynamicObject row = cfgId == null ? null : QueryServiceHelper.queryOne("fah_dyn_extfld_cfg",
                "id,number,name,sourcepage,sourcefield,datatype,baseprop.id baseprop,assistprop,enablefunction",
                new QFilter[]{new QFilter("id", "=", cfgId)});
        if (row == null) {
            return null;
        }
        DynamicExtractFieldCfg cfg = new DynamicExtractFieldCfg();
        cfg.setId(row.getLong("id"));
        cfg.setSourcePage(row.getString("sourcepage"));
        cfg.setNumber(row.getString("number"));
        cfg.setSourceField(StringUtils.isEmpty(row.getString("sourcefield")) ? row.getString("number") : row.getString("sourcefield"));
        cfg.setName(row.getString("name"));
        cfg.setOutputDataType(DataValueTypeEnum.getEnum(row.getString("datatype")));
        cfg.setBaseProp(row.getString("baseprop"));
        cfg.setAssistProp(row.getLong("assistprop") == 0L ? null : row.getLong("assistprop"));
        List<ExtractModeEnum> modes = new ArrayList<>();
        String codes = row.getString("enablefunction");
        if (StringUtils.isNotEmpty(codes)) {
            for (String code : codes.split("\\|")) {
                ExtractModeEnum mode = code.trim().isEmpty() ? null : ExtractModeEnum.getEnumByCode(Integer.parseInt(code.trim()));
                if (mode != null) {
                    modes.add(mode);
                }
            }
        }
        cfg.setEnableFunctions(modes);
        return cfg;
    }

    /**
     * The field tree input for a page's dynamic extract field: the source bill with the entries on
     * the way to its entry (header first), two levels of base data, and the fields the field's
     * configuration can take: base data of its entity, assistant data, or any field.
     */
    public static DVFPropWinInputParam buildDVFPropWinInputParam(String sourcePage, String sourceField, String sourceBill,
                                                                 String entryNumber) {
        DynamicExtractFieldCfg cfg = loadDynamicExtractFieldCfg(sourcePage, sourceField);
        String baseEntity = null;
        if (cfg != null && cfg.getOutputDataType() == DataValueTypeEnum.BaseProp) {
            baseEntity = cfg.getBaseProp();
        } else if (cfg != null && cfg.getOutputDataType() == DataValueTypeEnum.AssistProp) {
            baseEntity = "bos_assistantdata_detail";
        }
        return buildDVFPropWinInputParam(baseEntity, null, sourcePage, sourceField, sourceBill, entryNumber);
    }

    /**
     * The field tree input for a value that must be base data of an entity and/or a field of a
     * property class (either may be null, and with both null every field is offered).
     */
    public static DVFPropWinInputParam buildDVFPropWinInputParam(String baseEntity, Class<?> propClass, String sourcePage,
                                                                 String sourceField, String sourceBill, String entryNumber) {
        DVFPropWinInputParam param = new DVFPropWinInputParam();
        param.setSourcePage(sourcePage);
        param.setSourceField(sourceField);
        param.getMainEntityInfo().setEntityType(sourceBill);
        param.getMainEntityInfo().setMaxLevel(2);
        MainEntityType type = FahQueryEntitySrcType.getMainEntityType(sourceBill);
        if (type != null && StringUtils.isNotEmpty(entryNumber)) {
            for (EntityType t = type.getAllEntities().get(entryNumber); t != null && t != type; t = (EntityType) t.getParent()) {
                param.getMainEntityInfo().getEntryNumbers().add(0, t.getName());
            }
        }
        DVFFieldFilterInfo filter = param.getDefaultFieldFilter();
        if (StringUtils.isNotEmpty(baseEntity)) {
            filter.getRequiredPropTypes().add(baseEntity);
            filter.setRequiredBaseEntity(baseEntity);
        }
        if (propClass != null) {
            filter.getRequiredComponentTypes().add(propClass);
        }
        filter.setFilterMode(StringUtils.isEmpty(baseEntity) && propClass == null ? DVFFilterModeEnum.No_Filter
                : DVFFilterModeEnum.Required_Type);
        return param;
    }

    /**
     * The field tree input for the value of an assist dimension type (bd_asstacttype): fields that
     * reference its base data (value type 1) or assistant data of its group.
     */
    public static DVFPropWinInputParam buildTreeParamOfAsst(String sourcePage, String sourceField, DynamicObject asstActType,
                                                            String sourceBill, String entryNumber) {
        String valueType = asstActType.getString("valuetype");
        String baseEntity = "1".equals(valueType) ? asstActType.getString("valuesource.id") : "bos_assistantdata_detail";
        return buildDVFPropWinInputParam(baseEntity, BasedataProp.class, sourcePage, sourceField, sourceBill, entryNumber);
    }

    /** Lets the tree offer every field. */
    public static void setNoFilter(DVFPropWinInputParam param) {
        if (param == null || param.getDefaultFieldFilter() == null) {
            return;
        }
        DVFFieldFilterInfo filter = param.getDefaultFieldFilter();
        filter.setFilterMode(DVFFilterModeEnum.No_Filter);
        filter.getRequiredComponentTypes().clear();
        filter.getRequiredPropTypes().clear();
        filter.setRequiredDataType(null);
        filter.setRequiredBaseEntity(null);
    }

    /** The stored fields (those with a column) of one entity of a bill, as combo items of key and caption. */
    public static List<ComboItem> getEntityDBFieldComboItems(String srcBillType, String srcBillEntry) {
        List<ComboItem> items = new ArrayList<>();
        MainEntityType type = FahQueryEntitySrcType.getMainEntityType(srcBillType);
        EntityType entity = type == null ? null : type.getAllEntities().get(srcBillEntry);
        if (entity == null) {
            return items;
        }
        for (IDataEntityProperty p : entity.getProperties()) {
            if (p instanceof EntryProp || StringUtils.isEmpty(p.getAlias()) || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue()),
                    p.getName()));
        }
        return items;
    }

    /** The text shown for a setting: its value sets' descriptions joined by semicolons. */
    public static String getDisplayMsg(DynamicExtractFieldValueSetData data) {
        if (data == null || data.getFieldValueSetList() == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (DynamicExtractFieldValueSet vs : data.getFieldValueSetList()) {
            String one = genDynFldCfgDisplayName(vs);
            if (StringUtils.isNotEmpty(one)) {
                parts.add(one);
            }
        }
        return String.join(";", parts);
    }

    /**
     * The description of one value set by its way of getting the value: the constant's name (or
     * value), the source field's name, the expression's description, the mapping's text, the
     * relation, or the condition setting's name.
     */
    public static String genDynFldCfgDisplayName(DynamicExtractFieldValueSet vs) {
        if (vs == null || vs.getGetValueType() == null) {
            return "";
        }
        switch (vs.getGetValueType()) {
            case CONSTANT_VALUE:
                if (StringUtils.isNotEmpty(vs.getConstantValue())) {
                    ConstantValue c = SerializationUtils.fromJsonString(vs.getConstantValue(), ConstantValue.class);
                    return c.getName() != null ? c.getName() : String.valueOf(c.getValue());
                }
                return vs.getTextValue();
            case SOURCE_FIELD:
                return StringUtils.isNotEmpty(vs.getShowName()) ? vs.getShowName() : vs.getTextValue();
            case EXPRESSION:
                if (StringUtils.isNotEmpty(vs.getExpressionValue())) {
                    VchTplExpression e = SerializationUtils.fromJsonString(vs.getExpressionValue(), VchTplExpression.class);
                    String desc = e.getDescription() == null ? null : e.getDescription().getLocaleValue();
                    return StringUtils.isNotEmpty(desc) ? desc : e.getExprTran();
                }
                return "";
            case CONDITION_EXTRACT:
                String name = FahConditionSettingUtil.queryConditionSettingName(vs.getTextValue());
                return name == null ? "" : name;
            case RELATION:
                return ExtractTypeEnum.RELATION.getDesc().loadKDString();
            default:
                return vs.getTextValue() == null ? "" : vs.getTextValue();
        }
    }

    /**
     * The description of a mapping value set: the mapping group's name, or the given name of the
     * value set when it has none.
     */
    public static String genDynFldCfgDisplayName(DynamicExtractFieldValueSet vs, String mapTypeName, String groupName) {
        String name = StringUtils.isNotEmpty(groupName) ? groupName : mapTypeName;
        return name == null ? genDynFldCfgDisplayName(vs) : name;
    }

    public static String getIsSetMsg() {
        return ResManager.loadKDString("已设置", "ExtractFieldUtils_0", "fi-ai-formplugin");
    }

    public static String getIsNotSetMsg() {
        return ResManager.loadKDString("未设置", "ExtractFieldUtils_1", "fi-ai-formplugin");
    }

    /**
     * The fields of the source bill that a page's field can take its value from: the header's and
     * those of the entry and the entries above it, as combo items whose value is the field path
     * and whose caption is the entity captions and the field's. A field with a definition takes
     * the fields of its data type (for base data, of its entity); one without takes base data
     * fields, as a dimension does.
     */
    public static List<ComboItem> getEntityFieldFromSourcePageAndField(String sourcePage, String sourcePageField,
                                                                       String sourceBill, String entryNumber) {
        List<ComboItem> items = new ArrayList<>();
        MainEntityType mainType = FahQueryEntitySrcType.getMainEntityType(sourceBill);
        if (mainType == null) {
            return items;
        }
        Map<String, EntityType> entities = mainType.getAllEntities();
        List<EntityType> chain = new ArrayList<>();
        for (EntityType t = entities.get(entryNumber); t != null && t != mainType; t = (EntityType) t.getParent()) {
            chain.add(0, t);
        }
        chain.add(0, mainType);
        DynamicExtractFieldCfg cfg = loadDynamicExtractFieldCfg(sourcePage, sourcePageField);
        for (EntityType type : chain) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (cfg == null ? p instanceof BasedataProp && !(p instanceof EntryProp) : matches(cfg, p, type)) {
                    StringBuilder caption = new StringBuilder();
                    EventRuleUtils.generateParentCaption(caption, p.getParent());
                    StringBuilder value = new StringBuilder();
                    EventRuleUtils.generateParentValue(value, p.getParent());
                    items.add(new ComboItem(new LocaleString(caption + p.getDisplayName().getLocaleValue()), value + p.getName()));
                }
            }
        }
        return items;
    }

    private static boolean matches(DynamicExtractFieldCfg cfg, IDataEntityProperty p, EntityType owner) {
        if (p instanceof EntryProp || p.getName().equals(owner.getPrimaryKeyName()) || "seq".equals(p.getName())) {
            return false;
        }
        DataValueTypeEnum type = DataValueTypeEnum.getEnumByProperty(p);
        if (cfg.getOutputDataType() == null || (cfg.getOutputDataType() == DataValueTypeEnum.Decimal && type == DataValueTypeEnum.Amount)) {
            return true;
        }
        if (type != cfg.getOutputDataType()) {
            return false;
        }
        return type != DataValueTypeEnum.BaseProp || StringUtils.isEmpty(cfg.getBaseProp())
                || cfg.getBaseProp().equalsIgnoreCase(((BasedataProp) p).getBaseEntityId());
    }

    /**
     * The bill field tree input for a common dimension's value: fields of the source bill and its
     * entry that reference the dimension's base data entity, or assistant data for an assistant
     * data dimension.
     */
    public static DVFPropWinInputParam buildTreeParamOfComAssist(String sourcePage, String sourceField, String valueType,
                                                                 String valueSource, Long assValueSource, String sourceBill,
                                                                 String entryNumber) {
        DVFPropWinInputParam param = new DVFPropWinInputParam();
        param.setSourcePage(sourcePage);
        param.setSourceField(sourceField);
        param.getMainEntityInfo().setEntityType(sourceBill);
        if (StringUtils.isNotEmpty(entryNumber)) {
            param.getMainEntityInfo().getEntryNumbers().add(entryNumber);
        }
        param.getDefaultFieldFilter().setRequiredBaseEntity("1".equals(valueType) ? valueSource : "bos_assistantdata_detail");
        return param;
    }

    /** The text of one value set, read against the source bill type. */
    public static String genDynFldCfgDisplayName(DynamicExtractFieldValueSet valueSet, String billType) {
        return DynFieldValueSetUtil.buildDynFldDesc(valueSet, billType, null,
                kd.fi.v2.fah.dao.event.FahReferenceFieldDao::queryReferenceFieldById);
    }

}
