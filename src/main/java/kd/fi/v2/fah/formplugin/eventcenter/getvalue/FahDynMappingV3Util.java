/*
 * Helpers for the value-mapping component in form plugins. They read context that the calling form
 * left in its page cache or custom parameters (sourcePage, sourcePageField, dyn_param and
 * similar). From that context they pick a reference entity, build the SQL that filters mapping
 * types by their flex structure, and build the field filter for the field-tree picker. Other
 * helpers resolve the names of mapping types and owner organizations and open related forms.
 * getDVFPropWinInputParam is shared: showFieldTreeWindow uses it to set up the picker, and its
 * result can also be handed to getMapValueSetEntryFieldCfgDisplayName to render a configured field
 * as a readable name.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DimValTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.event.DataFieldEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.dto.FahDynMapFieldInfo;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils2;

/**
 * 映射组件工具类
 */
public class FahDynMappingV3Util {
    /**
     * 通过映射字段获取映射的引用实体
     *
     * @return 引用实体标识
     */
    public static String getMappingRefEntity(IPageCache pageCache) {
        // Both values come from the page cache; dyn_param is parsed as a JSON object of strings,
        // and only in the cases that need it.
        String sourcePageField = pageCache.get("sourcePageField");
        String dynParamStr = pageCache.get("dyn_param");

        // The empty string is returned when there is no source field, when the field is unknown,
        // or when dyn_param is absent for a case that needs it.
        String refEntity = "";
        if (null == sourcePageField) {
            return refEntity;
        }
        // A switch on a null string throws NullPointerException, which is why null is returned
        // early above.
        switch (sourcePageField) {
            case "account":
                refEntity = "bd_accountview";
                break;
            case "assgrp":
                refEntity = "bd_asstacttype";
                break;
            case "comassistcfgdisplay": {
                if (null != dynParamStr) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
                    // This is null if dyn_param lacks the key, so callers can get null here rather
                    // than the empty default.
                    refEntity = dynParam.get("COM_ASSIST_BASEDATA_TYPE");
                }
                break;
            }
            case "sub_customvalue": {
                if (null != dynParamStr) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
                    String dimTypeValueType = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE");
                    String dimTypeValueTypeId = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE_ID");
                    // The dimension value type decides the result: BASE_DATA uses the type id
                    // itself as the entity number, ASSIST maps to assistant data detail, and any
                    // other type leaves the result empty.
                    DimValTypeEnum valTypeEnum = DimValTypeEnum.byType(dimTypeValueType);
                    // 对于基础资料类型，直接引用单据标识
                    if (valTypeEnum == DimValTypeEnum.BASE_DATA) {
                        refEntity = dimTypeValueTypeId;
                    } else if (valTypeEnum == DimValTypeEnum.ASSIST) {
                        refEntity = "bos_assistantdata_detail";
                    }
                }
                break;
            }
            // All three cash flow fields resolve to the same cash flow item entity.
            case "cashflowitem":
            case "cashflowsupitem":
            case "cashflowmainitem": {
                refEntity = "gl_cashflowitem";
                break;
            }
            case "vouchertype": {
                refEntity = "gl_vouchertype";
                break;
            }
            default:
                break;
        }
        return refEntity;
    }

    /**
     * 获取映射类型的数据集
     *
     * @param mappingGroupId 映射类别id
     * @return 映射类型数据集
     */
    public static DataSet getMappingTypeDataSet(Long mappingGroupId, IPageCache pageCache) {
        String sourcePage = pageCache.get("sourcePage");
        String sourcePageField = pageCache.get("sourcePageField");
        String refEntity = pageCache.get("cacheKey_refEntity");

        // The base query joins each mapping type to its flex structure through fstrucid and keeps
        // only structures whose ffieldusagetype is 0; the branches below append further bound
        // conditions.
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select a.fid,a.fgroupid,a.fstrucid,b.fentryid from t_fah_valmap_type a, t_fah_flex_struc b ");
        querySql.append(" where  a.fstrucid = b.fid and b.ffieldusagetype = 0 ");
        // 分录条件只展示布尔类型的字段
        if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage) && "entry_condition".equalsIgnoreCase(sourcePageField)) {
            querySql.append("and b.fattdatatype = ?", String.valueOf(DataValueTypeEnum.Bool.getCode()));
        }
        // 自定义维度值
        else if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage) && "sub_customvalue".equalsIgnoreCase(sourcePageField)) {
            String dynParamStr = pageCache.get("dyn_param");
            if (null != dynParamStr) {
                @SuppressWarnings("unchecked")
                Map<String, String> dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
                String dimTypeValueType = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE");
                String dimTypeValueTypeId = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE_ID");
                DimValTypeEnum valTypeEnum = DimValTypeEnum.byType(dimTypeValueType);

                // 只展示基础资料/核算维度/文本/布尔类型的字段
                if (valTypeEnum == DimValTypeEnum.BASE_DATA || valTypeEnum == DimValTypeEnum.ASSIST
                        || valTypeEnum == DimValTypeEnum.TEXT || valTypeEnum == DimValTypeEnum.BOOL) {
                    // The dimension value type is converted to its data value type code, so only
                    // structures of that attribute data type are listed; other dimension value
                    // types add no type condition at all.
                    querySql.append("and b.fattdatatype = ?", String.valueOf(valTypeEnum.getDataValueTypeEnum().getCode()));
                    // 基础资料类型
                    if (valTypeEnum == DimValTypeEnum.BASE_DATA) {
                        querySql.append("and b.frefentity = ?", dimTypeValueTypeId);
                    }
                    // 核算维度
                    else if (valTypeEnum == DimValTypeEnum.ASSIST) {
                        querySql.append("and b.frefentity = ?", "bos_assistantdata_detail");
                        // parseLong throws NumberFormatException when the type id is null or not
                        // numeric, which aborts the whole query build.
                        Long assGrpId = Long.parseLong(dimTypeValueTypeId);
                        querySql.append("and b.freftypeid = ? ", assGrpId);
                    }
                }
            }
        }
        // 其他页面字段
        else if (StringUtils.isNotEmpty(refEntity)) {
            querySql.append("and b.frefentity = ?", refEntity);
            // When an asstactId is cached, the reference type id narrows the match further, to
            // structures bound to that one assist type.
            Object assact_id = pageCache.get("asstactId");
            if (!StringUtils.isEmpty(assact_id)) {
                querySql.append(" and b.freftypeid = ?", ObjectConverterFactory.getLong(assact_id));
            }
        }

        // 如果是核算维度
        if ("bos_assistantdata_detail".equalsIgnoreCase(refEntity) && "comassist".equalsIgnoreCase(sourcePageField)) {
            String dynParamStr = pageCache.get("dyn_param");
            if (null != dynParamStr) {
                @SuppressWarnings("unchecked")
                Map<String, String> dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
                String assGrpIdStr = dynParam.get("COM_ASSIST_ASSIST_GRP");
                // 值为空则全部匹配
                if (null != assGrpIdStr) {
                    Long assGrpId = Long.parseLong(assGrpIdStr);
                    querySql.append("and b.freftypeid = ? ", assGrpId);
                }
            }
        }

        // A null or zero group id means all mapping groups are returned.
        if (null != mappingGroupId && 0L != mappingGroupId) {
            querySql.append(" and a.fgroupid = ? ", mappingGroupId);
        }
        querySql.append(" order by a.fid ");

        // The caller receives an open DataSet and owns it, so it should close it the way
        // queryOwnOrgSet closes its own.
        return DB.queryDataSet("getMappingTypeDataSet", FAHCommonConstant.AI, querySql);
    }

    /**
     * Loads the mapping types through the cache and maps each id, as a string, to its name; ids
     * with no record are simply absent from the result.
     */
    public static Map<String, String> queryMapTypeNameMapByGroup(Set<Long> mapTypeIdSet) {
        Map<String, String> mapTypeNameMap = new HashMap<>(4);
        Map<Object, DynamicObject> mapTypes = BusinessDataServiceHelper.loadFromCache(
                "fah_valmap_typenew", "id, name, number",
                new QFilter("id", "in", mapTypeIdSet).toArray()
        );

        for (DynamicObject mapType : mapTypes.values()) {
            mapTypeNameMap.put(mapType.getString("id"), mapType.getString("name"));
        }
        return mapTypeNameMap;
    }

    /**
     * Opens the field tree as a modal dialog whose field filter is built from the calling form's
     * custom parameters and the mapping field's data type; the close callback carries the page
     * field number so the plugin knows which field to fill when the dialog returns.
     */
    public static void showFieldTreeWindow(IFormView view, IFormPlugin formPlugin,
                                           FahDynMapFieldInfo dynMapFieldInfo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");
        showParameter.setResizable(true);

        FormShowParameter parameter = view.getFormShowParameter();
        // 设置filter参数
        Long refTypeId = dynMapFieldInfo.getRefTypeId();
        String baseDataType = dynMapFieldInfo.getBaseDataType();
        DataValueTypeEnum dataValueTypeEnum = dynMapFieldInfo.getDataValueTypeEnum();
        // For assistant data the reference property is the reference type id as text, for example
        // 1001 becomes "1001", which getDVFPropWinInputParam parses as a bd_asstacttype id;
        // otherwise it is the base data entity number.
        String refProp = "bos_assistantdata_detail".equals(baseDataType)
                ? String.valueOf(refTypeId) : baseDataType;
        DVFPropWinInputParam dvfPropWinInputParam
                = getDVFPropWinInputParam(parameter, dataValueTypeEnum, refProp);

        // 增加引用表达式实体
        DVFEntityFilterInfo refEntityInfo = new DVFEntityFilterInfo("fah_dvf_ref_expr", 0);
        // The reference-expression entity gets a copy of the default field filter, so it applies
        // the same rules without sharing one filter object.
        DVFFieldFilterInfo refFieldFilter = dvfPropWinInputParam.getDefaultFieldFilter().copy();
        dvfPropWinInputParam.getExtEntities().add(new PairTuple<>(refEntityInfo, refFieldFilter));

        // 构建引用字段参数
        String sourceBill = (String) parameter.getCustomParam("sourceBill");
        String entryNumber = (String) parameter.getCustomParam("entryNumber");
        // Builds the reference field parameter from the source bill and entry number and
        // serializes it as the dialog's dyn_param.
        String refParam = SerializationUtils.toJsonString(ReferenceFieldUtil
                .createReferenceFieldParamV2(sourceBill, entryNumber));

        showParameter.setCustomParam("dyn_param", refParam);
        showParameter.setCustomParam("param", JSON.toJSONString(dvfPropWinInputParam));
        // 用于记录选中字段编码, 映射字段编码非平台单据字段编码，所以使用自定义参数
        showParameter.setCustomParam("dyn_param_bill_field_tree_field", dynMapFieldInfo.getCfgFieldNum());
        // 打开模式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置页面字段
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, dynMapFieldInfo.getPageFieldNum()));
        // 显示参照
        view.showForm(showParameter);
    }

    /**
     * Builds a comma-separated list of owner organization names, shortened once more than 21
     * organizations are found.
     */
    public static String queryOwnOrgDisPlayName(Long mapTypeId) {
        StringBuilder ownOrgDisPlayName = new StringBuilder();

        // With a limit of 21, queryOwnOrgSet stops after holding 22 ids, which is enough to tell
        // that the list overflows.
        Set<Long> ownOrgIdSet = queryOwnOrgSet(mapTypeId, 21);
        if (CollectionUtils.isNotEmpty(ownOrgIdSet)) {
            Map<Object, DynamicObject> orgDOMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_org", "id,name",
                    new QFilter("id", "in", ownOrgIdSet).toArray()
            );

            int index = 0;
            for (DynamicObject orgDO : orgDOMap.values()) {
                ownOrgDisPlayName.append(orgDO.getString("name")).append(",");

                index++;
                // The check follows the append; only when more than 21 organizations were found is
                // "...." added after the 21st name and the loop stopped.
                if (index > 20 && ownOrgIdSet.size() > 21) {
                    ownOrgDisPlayName.append("....");
                    break;
                }
            }

            // This drops the last character: normally the trailing comma, but after truncation one
            // dot, so names A and B give "A,B,...".
            if (ownOrgDisPlayName.length() > 0) {
                ownOrgDisPlayName.deleteCharAt(ownOrgDisPlayName.length() - 1);
            }
        }

        return ownOrgDisPlayName.toString();
    }

    /**
     * 查询映射类型的使用组织
     *
     * @param mapTypeId 映射类型ID
     * @param limit     最多读取条数，不大于0时不限制
     * @return 使用到组织
     */
    protected static Set<Long> queryOwnOrgSet(Long mapTypeId, int limit) {
        // LinkedHashSet keeps the fid order of the query and stores an organization that appears
        // on several rows only once.
        Set<Long> ownOrgIdSet = new LinkedHashSet<>(10);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fownorgid from t_fah_valmap_type_org where fmaptypeid = ? order by fid", mapTypeId);

        try (DataSet dataSet = DB.queryDataSet("", FAHCommonConstant.FAH, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ownOrgIdSet.add(row.getLong("fownorgid"));

                // The size is checked after each add, so a positive limit yields up to limit + 1
                // ids; duplicates do not raise the size and do not count toward it.
                if (limit > 0 && ownOrgIdSet.size() > limit) {
                    break;
                }
            }
        }

        return ownOrgIdSet;
    }

    /**
     * 生成映射字段取值为来源字段或引用字段时在UI上的显示信息
     *
     * @param valueSetEntry          目标值取值设置中的记录，无显示名称时转换为json
     * @param dvfPropWinInputParam    对应类型的过滤信息
     * @return 映射字段在UI上的显示信息例如 基础资料-分录-xxx
     */
    public static String getMapValueSetEntryFieldCfgDisplayName(DynamicExtractFieldValueSetEntry valueSetEntry,
                                                                DVFPropWinInputParam dvfPropWinInputParam,
                                                                FahDynMapFieldInfo dynMapFieldInfo) {
        String displayName = "";
        if (null != valueSetEntry) {
            ExtractTypeEnum getValueType = valueSetEntry.getGetValueType();
            // Source fields and reference fields are handled the same way: the text value holds a
            // field id, which is resolved to a long name through the tree and stored as the
            // configured field number.
            if (ExtractTypeEnum.SOURCE_FIELD == getValueType) {
                String textValue = valueSetEntry.getTextValue();
                displayName = (String) TreeBuildUtils2.getTransLongName(textValue, dvfPropWinInputParam).getValue();
                dynMapFieldInfo.setCfgFieldNum(textValue);
            } else if (ExtractTypeEnum.REFERENCE_FIELD == getValueType) {
                // 如果映射字段获取值字段是引用字段
                String refFieldIdStr = valueSetEntry.getTextValue();
                // 根据引用字段ID得到字段的显示名称
                displayName = (String) TreeBuildUtils2.getTransLongName(refFieldIdStr, dvfPropWinInputParam).getValue();
                dynMapFieldInfo.setCfgFieldNum(refFieldIdStr);
            }
        }

        // If no name could be resolved, or the entry is another value type, the entry is shown as
        // JSON; a null entry becomes "null".
        if (StringUtils.isEmpty(displayName)) {
            displayName = JSON.toJSONString(valueSetEntry);
        }
        return displayName;
    }

    /**
     * 获取映射字段获取值时，过滤目标字段信息
     */
    public static DVFPropWinInputParam getDVFPropWinInputParam(FormShowParameter showParameter,
                                                               DataValueTypeEnum dataTypeEnum,
                                                               String refProp) {
        // 组件关联信息通过自定义参数传递过来
        String sourceBill = (String) showParameter.getCustomParam("sourceBill");
        String entryNumber = (String) showParameter.getCustomParam("entryNumber");
        String sourcePage = (String) showParameter.getCustomParam("sourcePage");
        String sourcePageField = (String) showParameter.getCustomParam("sourcePageField");

        // The data value type code is mapped to a Java class so the tree lists only fields of a
        // matching type.
        Class<?> dataTypeClass = DataFieldEnum.getDataType(dataTypeEnum.getCode());
        DVFPropWinInputParam dvfPropWinInputParam = ExtractFieldUtils
                .buildDVFPropWinInputParam(refProp, dataTypeClass, sourcePage, sourcePageField,
                        sourceBill, entryNumber);

        // 如果是核算维度类型，按具体核算维度构建过滤信息
        if (DataValueTypeEnum.Kingdee_AcctAssistDim == dataTypeEnum && null != refProp) {
            // 根据核算维度，获取具体核算实体的类型
            DynamicObject asst = QueryServiceHelper.queryOne("bd_asstacttype",
                    "valuetype,valuesource.id,assistanttype.id",
                    new QFilter("id", "=", Long.parseLong(refProp)).toArray());
            if (null != asst) {
                dvfPropWinInputParam = ExtractFieldUtils
                        .buildTreeParamOfAsst(sourcePage, sourcePageField, asst, sourceBill, entryNumber);
            }
        }

        // 如果是字符串类型、值集类型，不过滤字段
        if (DataValueTypeEnum.String == dataTypeEnum || DataValueTypeEnum.FahValueSet == dataTypeEnum) {
            ExtractFieldUtils.setNoFilter(dvfPropWinInputParam);
        }
        return dvfPropWinInputParam;
    }

    /**
     * Opens the mapping type bill by primary key in view-only status in a new window.
     */
    public static void showMapTypeForm(IFormView view, long mapTypeId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_valmap_typenew");
        showParameter.setResizable(true);
        showParameter.setPkId(mapTypeId);

        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(showParameter);
    }

    /**
     * Passes both the org records and the full owner org id set to the org edit form; a limit of
     * -1 reads every row, and both are base64-serialized because they travel as custom parameters.
     */
    public static void showMapOwnOrgListForm(IFormView view, long mapTypeId) {
        MappingValueDao dao = new MappingValueDaoImpl();
        List<MappingValueTypeOrg> orglist = dao.queryOrgRecordsByTypeId(mapTypeId);

        Set<Long> ownOrgIdSet = queryOwnOrgSet(mapTypeId, -1);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_valmap_type_orgedit");
        showParameter.setResizable(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("MAP_TYPE_ID", mapTypeId);
        showParameter.setCustomParam("mode", "selectCustom");
        showParameter.setCustomParam("OWN_ORG_LIST_CACHE", SerializationUtils.serializeToBase64(orglist));
        showParameter.setCustomParam("permorg", SerializationUtils.serializeToBase64(ownOrgIdSet));

        view.showForm(showParameter);
    }
}
