/*
 * Drives the mapping-setting dialog. The user picks a mapping group, and the plugin loads that
 * group's mapping types in query order as a map from type id to structure id. When there are more
 * types than the configured per-page count, it splits them into pages and embeds a child form in
 * mappanel that shows only the current page. Each time the child closes, its configuration is
 * stored in the page cache, per group and page number when paging is active. checkSetting then
 * validates all stored pages and returnData merges them and sends one Base64 value set back to the
 * parent. The page cache is the shared state, so parameters must be cached before the child opens,
 * and the current page must be saved before another page is loaded.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DimValTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingGroupEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 映射对应设置 启用多页界面
 */
public class FahDynMappingV3Edit extends AbstractFormPlugin implements BeforeF7SelectListener, IFahDynSetting {
    /**
     * KEY_BTNOK and KEY_BTNCANCEL are the confirm and cancel buttons handled in click. The
     * constants after them are the keys of the child container, the paging panel, the paging
     * fields, the mapping group field and the organisation field.
     */
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * This page-cache key holds "true" or "false". checkNeedFilterMappingGroup writes it and
     * getNeedFilterMappingGroup reads it when the group F7 opens.
     */
    private static final String NEED_FILTER_MAPPING_GROUP = "needFilterMappingGroup";
    private static final String mappanel = "mappanel";
    private static final String pagepanel = "pagepanel";
    private static final String total_page = "total_page";
    private static final String curr_page = "curr_page";
    private static final String mappinggroup = "mappinggroup";
    private static final String orgfld = "orgfld";
    /**
     * This key holds the JSON type-id-to-structure-id map for the group whose id is stored under
     * cacheKey_mapGroupId. Together the two keys let queryMapTypeIdAndStructIdMapFromCache reuse
     * one query until the group changes.
     */
    private static final String cacheKey_mapTypeIdAndStructIdMap = "MapTypeIdAndStructIdMap";
    private static final String cacheKey_mapGroupId = "cacheKey_mapGroupId";
    /**
     * cacheKey_multiPage holds whether the current group needs more than one page and is written
     * by showMultiPage. cacheKey_multiPage_valueSet holds JSON mapping a group id string to
     * page-number strings to the value set the child returned for that page.
     */
    private static final String cacheKey_multiPage = "cacheKey_multiPage";
    private static final String cacheKey_multiPage_valueSet = "cacheKey_multiPage_valueSet";
    /**
     * These are the paging button keys. firstpage jumps to page 1, lastpage moves back one page,
     * nextpage moves forward one page and endpage jumps to the final page. click clamps every move
     * to the range from 1 to the total.
     */
    private static final String changePage_firstpage = "firstpage";
    private static final String changePage_lastpage = "lastpage";
    private static final String changePage_nextpage = "nextpage";
    private static final String changePage_endpage = "endpage";

    /**
     * Besides the confirm, cancel and paging buttons, the plugin registers itself as the before-F7
     * listener of the mapping group field, so beforeF7Select can narrow the groups offered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
        this.addClickListeners(changePage_firstpage, changePage_lastpage, changePage_nextpage, changePage_endpage);

        // 映射组：添加F7选择的事件
        BasedataEdit mappingGroup = this.getView().getControl(mappinggroup);
        mappingGroup.addBeforeF7SelectListener(this);
    }

    /**
     * Copies the parent's custom parameters into the page cache first. Later steps read them from
     * the cache rather than from the show parameter: checkNeedSetMappingTargetField reads
     * dyn_param, and openChildPage forwards all of them to the child form. After that the method
     * lays out the view, sets field visibility, records the target-field and group-filter flags,
     * then restores any saved configuration (the child page it opens receives those flags).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 从上一页界面传递的参数
        this.getView().getPageCache().put("dyn_param",
            (String)this.getView().getFormShowParameter().getCustomParam("dyn_param"));
        this.getView().getPageCache().put("sourcePage",
            (String)this.getView().getFormShowParameter().getCustomParam("sourcePage"));
        this.getView().getPageCache().put("sourcePageField",
            (String)this.getView().getFormShowParameter().getCustomParam("sourcePageField"));
        this.getView().getPageCache().put("sourceBill",
            (String)this.getView().getFormShowParameter().getCustomParam("sourceBill"));
        this.getView().getPageCache().put("entryNumber",
            (String)this.getView().getFormShowParameter().getCustomParam("entryNumber"));
        this.getView().getPageCache().put("dynFldVal",
            (String)this.getView().getFormShowParameter().getCustomParam("dynFldVal"));
        // 辅助账ID
        Object asstActId = this.getView().getFormShowParameter().getCustomParam("asstactId");
        if (null != asstActId) {
            this.getView().getPageCache().put("asstactId", String.valueOf(asstActId));
        }
        // 初始化界面的排版布局
        this.initView(this.getView(), "operatepanel");
        // 控制字段的可见性
        setFieldInvisible();
        // 是否需要选择映射目标字段、是否需要过滤映射组
        this.checkNeedSetMappingTargetField();
        this.checkNeedFilterMappingGroup();
        // Restores the header fields and opens the first child page only when the parent passed a
        // saved configuration in dynFldVal.
        initHeadFieldAndEntryPageFromCfg();
    }

    /**
     * 获取条件的使用场景
     */
    protected FahMulConditionUsageEnum getConditionUsage() {
        // Reads condition_usage from the show parameter on every call, so the usage is never
        // cached.
        String conditionUsage = ObjectConverterFactory.getString(this.getView().getFormShowParameter().getCustomParam("condition_usage"));
        return FahMulConditionUsageEnum.parseByCode(conditionUsage);
    }

    /**
     * 根据来源界面和使用场景，判断是否需要过滤映射组
     */
    protected void checkNeedFilterMappingGroup() {
        // The flag ends up true in four cases: the source is the event generation rule's entry
        // condition, the source is its custom value field, a mapping reference entity exists, or
        // the usage is account rule or reverse add assist. Otherwise it stays false. The result is
        // stored as a string for beforeF7Select.
        boolean needFilterMappingGroup = false;
        String sourcePageField = (String)this.getView().getFormShowParameter().getCustomParam("sourcePageField");
        String sourcePage = (String)this.getView().getFormShowParameter().getCustomParam("sourcePage");
        // 分录条件
        if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)
            && "entry_condition".equalsIgnoreCase(sourcePageField)) {
            needFilterMappingGroup = true;
        }
        // 自定义取值
        if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)
            && "sub_customvalue".equalsIgnoreCase(sourcePageField)
            ) {
            needFilterMappingGroup = true;
        }
        // 关联了映射实体，或用于会计规则、反向补充辅助时，需要过滤映射组
        String mappingRefEntity = this.getMappingRefEntity();
        FahMulConditionUsageEnum usageEnum = this.getConditionUsage();
        if (StringUtils.isNotEmpty(mappingRefEntity)
            || usageEnum == FahMulConditionUsageEnum.ACCOUNT_RULE
            || usageEnum == FahMulConditionUsageEnum.REVERSE_ADD_ASST
            ) {
            needFilterMappingGroup = true;
        }
        this.getPageCache().put(NEED_FILTER_MAPPING_GROUP, String.valueOf(needFilterMappingGroup));
    }

    /**
     * 判断是否需要选择映射目标字段，并设置目标字段的过滤条件
     */
    protected void checkNeedSetMappingTargetField() {
        boolean needSetMappingTargetField = false;
        // The flag and this filter map are cached, as a string and as JSON, and openChildPage
        // forwards both to the child page. The map carries at most the filterItem_attDataType
        // entry.
        Map<String, String> targetFieldFilterMap = new HashMap<>(4);

        String sourcePageField = (String)this.getView().getFormShowParameter().getCustomParam("sourcePageField");
        String sourcePage = (String)this.getView().getFormShowParameter().getCustomParam("sourcePage");
        String mappingRefEntity = this.getMappingRefEntity();
        // 分录条件
        if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)
            && "entry_condition".equalsIgnoreCase(sourcePageField)
            ) {
            needSetMappingTargetField = true;
            // 过滤器，取值类型需要是Boolean
            targetFieldFilterMap.put("filterItem_attDataType", DataValueTypeEnum.Bool.getCodeString());
        }
        // 自定义取值，且未关联映射实体
        else if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)
            && "sub_customvalue".equalsIgnoreCase(sourcePageField)
            && StringUtils.isEmpty(mappingRefEntity)
            ) {
            needSetMappingTargetField = true;
            // 维度配置的维度类型的值类型作为条件，设置预过滤条件
            String dynParamStr = this.getView().getPageCache().get("dyn_param");
            // BIZ_DIM_TYPE_VALUE_TYPE in dyn_param is mapped to a dimension value type, and that
            // type's data value type becomes the target-field filter. An unknown type, or a
            // missing dyn_param, leaves the filter map empty.
            if (StringUtils.isNotEmpty(dynParamStr)) {
                    Map<String, String> dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
                String dimTypeValueType = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE");
                DimValTypeEnum dimValTypeEnum = DimValTypeEnum.byType(dimTypeValueType);
                if (dimValTypeEnum != null) {
                    targetFieldFilterMap.put("filterItem_attDataType",
                        dimValTypeEnum.getDataValueTypeEnum().getCodeString());
                }
            }
        }

        // This check only ever sets the flag and never clears one set above. An entry condition
        // with a reference entity therefore still needs a target field. A source outside the event
        // rule with no reference entity and usage BILL_FIELD also gets the flag, but with no
        // filter.
        FahMulConditionUsageEnum usageEnum = this.getConditionUsage();
        // 未关联映射实体，且不用于会计规则、反向补充辅助时，需要选择目标字段
        if (StringUtils.isEmpty(mappingRefEntity)
            && usageEnum != FahMulConditionUsageEnum.ACCOUNT_RULE
            && usageEnum != FahMulConditionUsageEnum.REVERSE_ADD_ASST
        ) {
            needSetMappingTargetField = true;
        }

        this.getPageCache().put("cacheKey_needChooseTargetField", String.valueOf(needSetMappingTargetField));
        this.getPageCache().put("cacheKey_targetFieldFilterMap", JSON.toJSONString(targetFieldFilterMap));
    }

    protected boolean getNeedFilterMappingGroup() {
        // A missing cache value reads as false, so no extra group filtering is applied.
        return ObjectConverterFactory.getBoolean(this.getPageCache().get(NEED_FILTER_MAPPING_GROUP), false);
    }

    /**
     * 根据来源界面的Key和字段，控制映射失败默认值和组织字段的可见性
     */
    protected void setFieldInvisible() {
        String sourcePageField = (String)this.getView().getFormShowParameter().getCustomParam("sourcePageField");
        String sourcePage = (String)this.getView().getFormShowParameter().getCustomParam("sourcePage");
        // 只有分录条件时才显示
        boolean enableMapFailedDef = false;
        if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)
            && "entry_condition".equalsIgnoreCase(sourcePageField)
            ) {
            enableMapFailedDef = true;
        }
        // The map-failed default checkbox is disabled and hidden together, and only entry
        // conditions from the event generation rule show it.
        this.getView().setEnable(enableMapFailedDef, "enablemapfaileddef");
        this.getView().setVisible(enableMapFailedDef, "enablemapfaileddef");

        FahMulConditionUsageEnum usageEnum = getConditionUsage();
        // 从配置中获取单据类型
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourceBill");
        // For bill-field usage the organisation field is a combo whose options are fields of the
        // source bill. sourceBill is passed as both of the last two arguments.
        if (usageEnum == FahMulConditionUsageEnum.BILL_FIELD) {
            this.getView().setVisible(true, orgfld);
            List<ComboItem> comboItems = ExtractFieldUtils
                .getEntityFieldFromSourcePageAndField("fah_dyn_extfld_setmapping", orgfld, sourceBill, sourceBill);
            ((ComboEdit)this.getControl(orgfld)).setComboItems(comboItems);
        }
        else {
            this.getView().setVisible(false, orgfld);
        }
    }

    protected void initHeadFieldAndEntryPageFromCfg() {
        String dynFldVal = (String)this.getView().getFormShowParameter().getCustomParam("dynFldVal");
        // dynFldVal is a Base64-serialized DynamicExtractFieldValueSet, the same format
        // returnData_setHead sends back, so reopening the dialog round-trips a saved setting. A
        // blank value restores nothing and opens no child page.
        if (StringUtils.isNotBlank(dynFldVal)) {
            DynamicExtractFieldValueSet valueSet =
                (DynamicExtractFieldValueSet)SerializationUtils.deSerializeFromBase64(dynFldVal);

            this.initHeadFieldFromCfg(valueSet);
            this.initEntryPageFromCfg(valueSet);
        }
    }

    // 设置界面字段值
    protected void initHeadFieldFromCfg(DynamicExtractFieldValueSet valueSet) {
        if (null == valueSet) {
            return;
        }
        // 映射组
        Long mappingGroupId = valueSet.getMappingGroupId();
        // A missing or zero group id stops the restore here, so orgfld and the default flag are
        // left untouched as well.
        if (null == mappingGroupId || 0 == mappingGroupId) {
            return;
        }
        this.getView().getModel().setValue(mappinggroup, mappingGroupId);
        FahMulConditionUsageEnum usageEnum = this.getConditionUsage();
        if (usageEnum == FahMulConditionUsageEnum.BILL_FIELD) {
            // For bill-field usage the expression value carries the organisation field key.
            // returnData_setHead writes it back from orgfld.
            this.getModel().setValue(orgfld, valueSet.getExpressionValue());
        }
        // 映射失败时是否启用默认值
        this.getView().getModel().setValue("enablemapfaileddef", valueSet.isEnableMapFailedDef());
    }

    // 初始化映射设置的子页面
    protected void initEntryPageFromCfg(DynamicExtractFieldValueSet valueSet) {
        // Uses the same null-or-zero group guard as initHeadFieldFromCfg, so no child page opens
        // without a group.
        if (null == valueSet || valueSet.getMappingGroupId() == null || valueSet.getMappingGroupId() == 0) {
            return;
        }
        // 页签对应设置
        this.getView().getPageCache().put("cacheKey_valueSet", JSON.toJSONString(valueSet));
        // 按规则映射类型获取 规则映射分录
        Long groupId = valueSet.getMappingGroupId();
        // Passing false makes showMultiPage reset paging, so a restored configuration always opens
        // on page 1.
        LinkedHashMap<Long, Long> currPageTypeStructIdMap = queryCurrPageTypeStructIdMap(groupId, false);

        this.openChildPage(currPageTypeStructIdMap);
    }

    protected LinkedHashMap<Long, Long> queryMapTypeIdAndStructIdMapFromCache(Long mappingGroupId) {
        // A null or zero group returns an empty map and leaves the cache untouched.
        if (null == mappingGroupId || mappingGroupId == 0) {
            return new LinkedHashMap<Long, Long>(0);
        }
        // 尽量使用缓存的数据，只需要取一次
        LinkedHashMap<Long, Long> totalTypeStructIdMap;
        String mapGroupIdStr = this.getView().getPageCache().get(cacheKey_mapGroupId);
        String mapTypeIdAndStructIdMapStr = this.getView().getPageCache().get(cacheKey_mapTypeIdAndStructIdMap);
        // The group is queried again when the cached group id string differs from the requested
        // one or the cached map is empty. Switching from group A to B and back to A therefore
        // queries A twice. Otherwise the cached JSON is parsed with a TypeReference so keys and
        // values come back as Long, and the LinkedHashMap keeps the query order that paging slices
        // by.
        if (!Objects.equals(mapGroupIdStr, String.valueOf(mappingGroupId))
            || StringUtils.isEmpty(mapTypeIdAndStructIdMapStr)
            ) {
            totalTypeStructIdMap = queryMapTypeIdAndStructIdMapByGroup(mappingGroupId);
            this.getView().getPageCache().put(cacheKey_mapGroupId, String.valueOf(mappingGroupId));
            this.getView().getPageCache().put(cacheKey_mapTypeIdAndStructIdMap,
                SerializationUtils.toJsonString(totalTypeStructIdMap));

        } else {
            totalTypeStructIdMap = JSON.parseObject(mapTypeIdAndStructIdMapStr,
                new TypeReference<LinkedHashMap<Long, Long>>() {}.getType());
        }
        return totalTypeStructIdMap;
    }

    protected LinkedHashMap<Long, Long> queryMapTypeIdAndStructIdMapByGroup(Long groupId) {
        if (null == groupId || groupId == 0) {
            return new LinkedHashMap<Long, Long>(0);
        }
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap = new LinkedHashMap<>(100);
        // The try-with-resources closes the DataSet. Each row adds fid mapped to fstrucid. A
        // repeated fid keeps its first position but takes the last structure id.
        try (DataSet dataSet = FahDynMappingV3Util.getMappingTypeDataSet(groupId, this.getView().getPageCache())) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long mapTypeId = row.getLong("fid");
                Long mapStructId = row.getLong("fstrucid");
                mapTypeIdAndStructIdMap.put(mapTypeId, mapStructId);
            }
        }
        return mapTypeIdAndStructIdMap;
    }

    protected String getMappingRefEntity() {
        // The reference entity is looked up once through FahDynMappingV3Util and cached. Later
        // calls reuse it while the cache holds a non-null value.
        String refEntity = this.getPageCache().get("cacheKey_refEntity");
        if (null == refEntity) {
            refEntity = FahDynMappingV3Util.getMappingRefEntity(this.getView().getPageCache());
            this.getPageCache().put("cacheKey_refEntity", refEntity);
        }
        return refEntity;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Acts only on the mappinggroup F7. Groups are restricted to children of a fixed root:
        // OTHER when the dialog comes from the event generation rule, and ACCOUNTING_PURPOSES
        // otherwise.
        if (e.getSource() instanceof BasedataEdit) {
            if (mappinggroup.equals(((BasedataEdit)e.getSource()).getKey())) {
                ListShowParameter showParameter = ((ListShowParameter)(e.getFormShowParameter()));
                ListFilterParameter filterParam = showParameter.getListFilterParameter();

                String sourcePage = (String)this.getView().getFormShowParameter().getCustomParam("sourcePage");
                MappingGroupEnum mappingGroupEnum;
                if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)) {
                    // 其它，来自于事件规则
                    mappingGroupEnum = MappingGroupEnum.OTHER;
                } else {
                    // 会计用途映射类型，其余情况默认展示
                    mappingGroupEnum = MappingGroupEnum.ACCOUNTING_PURPOSES;
                }
                QFilter groupFilter = new QFilter("parent", "=", mappingGroupEnum.getId());

                // When filtering is needed, the list is further limited to groups that own at
                // least one mapping type returned for a null group id. If no types come back, the
                // "in" set is empty.
                if (this.getNeedFilterMappingGroup()) {
                    Set<Long> groupIds = new HashSet<>(8);
                    // 查出映射类型所属的映射组ID
                    try (DataSet mappingTypeDataSet =
                        FahDynMappingV3Util.getMappingTypeDataSet(null, this.getView().getPageCache())) {
                        while (mappingTypeDataSet.hasNext()) {
                            Row mappingTypeDataRow = mappingTypeDataSet.next();
                            groupIds.add(mappingTypeDataRow.getLong("fgroupid"));
                        }
                    }
                    groupFilter.and(new QFilter("id", "in", groupIds));
                }
                filterParam.getQFilters().add(groupFilter);

                // The tree filter is a copy of the list filter ORed with the root id. The root
                // node therefore shows in the tree while the list shows only its children. Copying
                // keeps the OR out of the list filter.
                showParameter.getTreeFilterParameter().getQFilters()
                    .add(groupFilter.copy().or(new QFilter("id", "=", mappingGroupEnum.getId())));
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty prop = e.getProperty();
        // A group change and a page-number change share one path. For curr_page the page set is
        // reloaded without resetting paging. For a group change the group field's display is also
        // refreshed.
        switch (prop.getName()) {
            case mappinggroup:
            case curr_page: {
                // 获取映射组ID
                Long mapGroupId = FahFormUtils.getLongValue(this.getView().getModel(), "mappinggroup_id");
                boolean isChangePage = curr_page.equals(prop.getName());
                this.propertyChanged_mapGroup(mapGroupId, isChangePage);
                if (!isChangePage) {
                    this.getView().updateView("mappinggroup");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void propertyChanged_mapGroup(Long mapGroupId, boolean isChangePage) {
        // Clearing the group empties the cached value set and closes the child. In single-page
        // mode, checkSetting and returnData then find nothing to check or return.
        if (null == mapGroupId || 0 == mapGroupId) {
            this.getView().getPageCache().put("cacheKey_valueSet", "");
            // 关闭已经存在的子页面
            this.closeChildPage();
            return;
        }
        // 翻页时先保存当前页的配置，否则关闭子页面
        if (isChangePage) {
            this.clickChildPage_OK(false);
        } else {
            this.closeChildPage();
        }
        // 按规则映射类型获取 规则映射分录
        LinkedHashMap<Long, Long> currPageTypeStructIdMap = queryCurrPageTypeStructIdMap(mapGroupId, isChangePage);
        this.openChildPage(currPageTypeStructIdMap);
    }

    protected LinkedHashMap<Long, Long> queryCurrPageTypeStructIdMap(Long mapGroupId, boolean isChangePage) {
        // Loads the full ordered map, updates the paging fields, then slices out the current
        // page's types.
        LinkedHashMap<Long, Long> totalTypeStructIdMap = this.queryMapTypeIdAndStructIdMapFromCache(mapGroupId);
        // 启用分页展示优化
        this.showMultiPage(totalTypeStructIdMap.size(), isChangePage);
        int entry_count_per_page = FahOptimizeControlPanel.getMapEntryCountPerPage();
        // 一页能展示完，直接返回
        LinkedHashMap<Long, Long> currPageTypeStructIdMap;
        if (totalTypeStructIdMap.size() > entry_count_per_page) {
            currPageTypeStructIdMap = new LinkedHashMap<>(entry_count_per_page);
            int index = 0;
            // Indexes are 1-based. For example, with 50 entries per page, 120 types and page 3,
            // startIndex is 101 and endIndex is min(150, 120) = 120. The loop skips indexes 1 to
            // 100 and stops after 120, giving 20 entries.
            int currPageNum = (Integer)this.getView().getModel().getValue(curr_page);
            int startIndex = (entry_count_per_page * (currPageNum - 1)) + 1;
            int endIndex = Math.min((startIndex + entry_count_per_page) - 1, totalTypeStructIdMap.size());
            for (Map.Entry<Long, Long> typeAndStruct : totalTypeStructIdMap.entrySet()) {
                index += 1;
                if (index < startIndex) {
                    continue;
                }
                currPageTypeStructIdMap.put(typeAndStruct.getKey(), typeAndStruct.getValue());
                if (index >= endIndex) {
                    break;
                }
            }
        } else {
            // When everything fits on one page, the full map is returned as is.
            currPageTypeStructIdMap = totalTypeStructIdMap;
        }
        return currPageTypeStructIdMap;
    }

    /**
     * Embeds the form fah_dyn_mappingv3entry in mappanel. It forwards the cached parent
     * parameters, the target-field settings, the current slice as JSON and the saved value set.
     * The close callback's action id equals the form id, which is the case closedCallBack matches.
     */
    protected void openChildPage(LinkedHashMap<Long, Long> currPageTypeStructIdMap) {
        //对应设置页签控制
        FormShowParameter showParameter = new FormShowParameter();
        // 页面标识
        showParameter.setFormId("fah_dyn_mappingv3entry");
        showParameter.setResizable(true);// 可调整大小
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("dyn_param", this.getView().getPageCache().get("dyn_param"));
        showParameter.setCustomParam("sourcePage", this.getView().getPageCache().get("sourcePage"));
        showParameter.setCustomParam("sourcePageField", this.getView().getPageCache().get("sourcePageField"));
        showParameter.setCustomParam("sourceBill", this.getView().getPageCache().get("sourceBill"));
        showParameter.setCustomParam("entryNumber", this.getView().getPageCache().get("entryNumber"));
        showParameter.setCustomParam("asstactId", this.getView().getPageCache().get("asstactId"));
        showParameter.setCustomParam("cacheKey_refEntity", this.getMappingRefEntity());
        // 按规则映射类型获取 规则映射分录 传到 子界面
        showParameter.setCustomParam("cacheKey_CurrPageTypeStructIdMap",
            JSON.toJSONString(currPageTypeStructIdMap));
        // This passes the most recently returned or restored set, not a per-page entry from
        // cacheKey_multiPage_valueSet.
        showParameter.setCustomParam("cacheKey_valueSet",
            this.getView().getPageCache().get("cacheKey_valueSet"));

        showParameter.setCustomParam("cacheKey_needChooseTargetField",
            this.getPageCache().get("cacheKey_needChooseTargetField"));
        showParameter.setCustomParam("cacheKey_targetFieldFilterMap",
            this.getPageCache().get("cacheKey_targetFieldFilterMap"));
        // 关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "fah_dyn_mappingv3entry"));
        showParameter.getOpenStyle().setTargetKey(mappanel);
        showParameter.setCustomParam("ShowType", ShowType.InContainer);
        showParameter.setCustomParam("isInContainer", true);
        this.getView().showForm(showParameter);
    }

    protected void showMultiPage(int mapCount, boolean isChangePage) {
        // The multi-page flag and panel visibility are recomputed on every call, but totals reset
        // only when the call is not a page turn. For example, 120 types at 50 per page give (120 +
        // 49) / 50 = 3 pages. Exactly 100 give 2.
        int entry_count_per_page = FahOptimizeControlPanel.getMapEntryCountPerPage();
        boolean isMultiPage = mapCount > entry_count_per_page;
        this.getView().getPageCache().put(cacheKey_multiPage, String.valueOf(isMultiPage));
        this.getView().setVisible(isMultiPage, pagepanel);
        if (isChangePage) {
            return;
        }
        if (isMultiPage) {
            int totalPageNum = (mapCount + entry_count_per_page - 1) / entry_count_per_page;
            int currPageNum = 1;
            this.getView().getModel().setValue(total_page, String.valueOf(totalPageNum));
            this.getView().getModel().setValue(curr_page, String.valueOf(currPageNum));
        } else {
            // A group that fits on one page shows page 1 of 1 even though the paging panel is
            // hidden.
            this.getView().getModel().setValue(total_page, String.valueOf(1));
            this.getView().getModel().setValue(curr_page, String.valueOf(1));
        }


    }

    /**
     * 关闭子页面
     */
    protected void closeChildPage() {
        // Delegates to FahDynGetValueN4Util with this view, which hosts the child container.
        FahDynGetValueN4Util.closeChildPage(this.getView());
    }

    /**
     * 触发子页面的确定按钮
     */
    protected boolean clickChildPage_OK(boolean checkSettingEnable) {
        // The result comes from FahDynGetValueN4Util. Every caller in this class ignores it.
        return FahDynGetValueN4Util.clickChildPage_OK(this.getView(), checkSettingEnable);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        switch (ctlSource.getKey()) {
            // Cancel closes the child and the dialog without returning anything to the parent.
            case KEY_BTNCANCEL: {
                this.closeChildPage();
                this.getView().close();
                break;
            }
            case KEY_BTNOK: {
                // checkSetting pushes the child's confirm before validating. A non-empty message is
                // shown as a tip and leaves the dialog open. Otherwise the data is returned first and
                // then the child and the dialog are closed.
                String checkMsg = this.checkSetting();
                if (!StringUtils.isEmpty(checkMsg)) {
                    this.getView().showTipNotification(checkMsg);
                    break;
                }
                this.returnData();
                this.closeChildPage();
                this.getView().close();
                break;
            }
            case changePage_firstpage: {
                // Only the field value changes here. Reloading the page's types happens in the
                // curr_page case of propertyChanged.
                this.getView().getModel().setValue(curr_page, Integer.valueOf(1));
                this.getView().updateView(curr_page);
                break;
            }
            case changePage_lastpage: {
                int currPageNum = (Integer)this.getView().getModel().getValue(curr_page);
                // On page 1, max(0, 1) keeps the page at 1.
                this.getView().getModel().setValue(curr_page, Integer.valueOf(Math.max(currPageNum - 1, 1)));
                this.getView().updateView(curr_page);
                break;
            }
            case changePage_nextpage: {
                int currPageNum = (Integer)this.getView().getModel().getValue(curr_page);
                int totalPageNum = (Integer)this.getView().getModel().getValue(total_page);
                // On page 3 of 3, min(4, 3) keeps the page at 3.
                this.getView().getModel().setValue(curr_page, Integer.valueOf(Math.min(currPageNum + 1, totalPageNum)));
                this.getView().updateView(curr_page);
                break;
            }
            case changePage_endpage: {
                int totalPageNum = (Integer)this.getView().getModel().getValue(total_page);
                this.getView().getModel().setValue(curr_page, Integer.valueOf(totalPageNum));
                this.getView().updateView(curr_page);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "fah_dyn_mappingv3entry": {
                // The child's return data, or "" when there is none, always replaces
                // cacheKey_valueSet, even when it is empty.
                String valueSetStr = ObjectConverterFactory.getString(closedCallBackEvent.getReturnData(), "");
                this.getView().getPageCache().put("cacheKey_valueSet", valueSetStr);
                if (StringUtils.isNotEmpty(valueSetStr)) {
                    DynamicExtractFieldValueSet valueSet =
                        JSON.parseObject(valueSetStr, DynamicExtractFieldValueSet.class);
                    // 如果是分页面，将当前分页面的配置暂存在this.page的缓存中
                    String multiPageStr = this.getView().getPageCache().get(cacheKey_multiPage);
                    // In multi-page mode the returned set is filed under the current group and
                    // page number, so checkSetting and returnData can see every page.
                    if (ObjectConverterFactory.getBoolean(multiPageStr, false)) {
                        String multiPageValueSetStr = this.getView().getPageCache().get(cacheKey_multiPage_valueSet);
                        Map<String, Map<String, DynamicExtractFieldValueSet>> multiPageValueSetMap;
                        if (StringUtils.isEmpty(multiPageValueSetStr)) {
                            multiPageValueSetMap = new HashMap<>(1);
                        }
                        else {
                            multiPageValueSetMap = JSON.parseObject(multiPageValueSetStr,
                                new TypeReference<Map<String, Map<String, DynamicExtractFieldValueSet>>>() {}
                                    .getType());
                        }
                        Long groupId = (Long)this.getView().getModel().getValue("mappinggroup_id");
                        String groupIdStr = String.valueOf(groupId);
                        // The page number is read when the callback runs, so the set is filed
                        // under whatever curr_page holds at that moment.
                        int currPageNum = (Integer)this.getView().getModel().getValue(curr_page);
                        Map<String, DynamicExtractFieldValueSet> multiPageMap =
                            multiPageValueSetMap.getOrDefault(groupIdStr, new HashMap<>(4));
                        multiPageMap.put(String.valueOf(currPageNum), valueSet);

                        // The new outer map holds only the current group. Once a page of this
                        // group is saved, stored pages of any other group are dropped.
                        Map<String, Map<String, DynamicExtractFieldValueSet>> newMultiPageValueSetMap =
                            new HashMap<>(1);
                        newMultiPageValueSetMap.put(groupIdStr, multiPageMap);
                        this.getView().getPageCache().put(cacheKey_multiPage_valueSet,
                            JSON.toJSONString(newMultiPageValueSetMap));
                    } else {
                        // In single-page mode the per-page map is removed, so pages stored for an
                        // earlier multi-page group are never merged.
                        this.getView().getPageCache().remove(cacheKey_multiPage_valueSet);
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    protected void returnData() {
        // 如果是分页面，合并各分页面暂存的配置
        String multiPageStr = this.getView().getPageCache().get(cacheKey_multiPage);
        if (ObjectConverterFactory.getBoolean(multiPageStr, false)) {
            String multiPageValueSetStr = this.getView().getPageCache().get(cacheKey_multiPage_valueSet);
            if (StringUtils.isNotEmpty(multiPageValueSetStr)) {
                Map<String, Map<String, DynamicExtractFieldValueSet>> multiPageValueSetMap =
                    JSON.parseObject(multiPageValueSetStr,
                        new TypeReference<Map<String, Map<String, DynamicExtractFieldValueSet>>>() {}.getType());
                Long groupId = (Long)this.getView().getModel().getValue("mappinggroup_id");
                String groupIdStr = String.valueOf(groupId);
                Map<String, DynamicExtractFieldValueSet> fieldValueSetMap = multiPageValueSetMap.get(groupIdStr);
                if (null == fieldValueSetMap || fieldValueSetMap.isEmpty()) {
                    return;
                }
                DynamicExtractFieldValueSet valueSet = new DynamicExtractFieldValueSet();
                List<DynamicExtractFieldValueSetEntry> fieldValueSetEntryList = new ArrayList<>(10);
                valueSet.setFieldValueSetEntry(fieldValueSetEntryList);
                // Only field value entries are taken from the stored pages. Header values such as
                // the group and default flag come from this form's own fields.
                for (DynamicExtractFieldValueSet fieldValueSet : fieldValueSetMap.values()) {
                    fieldValueSetEntryList.addAll(fieldValueSet.getFieldValueSetEntry());
                }
                this.returnData_setHead(valueSet);
            }
        } else {
            // In single-page mode the cached set is reused. An empty cache sends nothing to the
            // parent.
            String valueSetStr = this.getView().getPageCache().get("cacheKey_valueSet");
            if (StringUtils.isNotEmpty(valueSetStr)) {
                DynamicExtractFieldValueSet valueSet =
                    JSON.parseObject(valueSetStr, DynamicExtractFieldValueSet.class);
                returnData_setHead(valueSet);
            }
        }
    }

    protected void returnData_setHead(DynamicExtractFieldValueSet valueSet) {
        // Marks the set as a mapping. mapFailedDefVal is "N" when the default flag is on and null
        // when it is off.
        valueSet.setGetValueType(ExtractTypeEnum.MAPPING);
        boolean enableMapFailedDef = (boolean)this.getView().getModel().getValue("enablemapfaileddef");
        // 映射失败时是否启用默认值
        valueSet.setEnableMapFailedDef(enableMapFailedDef);
        valueSet.setMapFailedDefVal(enableMapFailedDef ? "N" : null);
        valueSet.setExpressionValue((String)this.getView().getModel().getValue(orgfld));
        // 映射组
        DynamicObject group = (DynamicObject)(this.getView().getModel().getValue(mappinggroup));
        String desc = "";
        // Without a selected group the id stays unset and the description stays "".
        if (null != group) {
            valueSet.setMappingGroupId(group.getLong("id"));
            desc = ExtractFieldUtils.genDynFldCfgDisplayName(valueSet, null, group.getString("name"));
        }

        // 自定义取值时，值类型为基础资料或辅助资料的，需要额外填入基础资料及辅助资料
        String sourcePageField = this.getView().getPageCache().get("sourcePageField");
        String sourcePage = this.getView().getPageCache().get("sourcePage");
        // For the custom value source, dyn_param gives the dimension value type. Base data sets
        // baseProp to the type id. Assist data sets baseProp to the assistant data entity and
        // assistProp to the group id parsed as a long, which throws NumberFormatException on a
        // non-numeric id.
        if ("fah_evt_gen_rule".equalsIgnoreCase(sourcePage)
            && "sub_customvalue".equalsIgnoreCase(sourcePageField)) {
            String dynParamStr = this.getView().getPageCache().get("dyn_param");
            if (null != dynParamStr) {
                Map<String, String> dynParam = SerializationUtils.fromJsonString(dynParamStr, Map.class);
                String dimTypeValueType = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE");
                String dimTypeValueTypeId = dynParam.get("BIZ_DIM_TYPE_VALUE_TYPE_ID");
                DimValTypeEnum valTypeEnum = DimValTypeEnum.byType(dimTypeValueType);
                if (valTypeEnum == DimValTypeEnum.BASE_DATA || valTypeEnum == DimValTypeEnum.ASSIST
                    || valTypeEnum == DimValTypeEnum.TEXT || valTypeEnum == DimValTypeEnum.BOOL) {
                    if (valTypeEnum == DimValTypeEnum.BASE_DATA) {
                        valueSet.setBaseProp(dimTypeValueTypeId);
                    } else if (valTypeEnum == DimValTypeEnum.ASSIST) {
                        Long assGrpId = Long.parseLong(dimTypeValueTypeId);
                        valueSet.setBaseProp("bos_assistantdata_detail");
                        valueSet.setAssistProp(assGrpId);
                    }
                }

            }
        }

        // The parent receives dynFldVal, in the Base64 format initHeadFieldAndEntryPageFromCfg
        // reads, and dynFldDesc as display text.
        Map<String, String> result = new HashMap<>(2);
        result.put("dynFldVal", SerializationUtils.serializeToBase64(valueSet));
        result.put("dynFldDesc", desc);
        this.getView().returnDataToParent(result);
    }

    @Override
    public String checkSetting() {
        // Pushes the child's confirm first so the latest edits can reach the cache. Multi-page
        // mode then checks every page, and single-page mode checks the cached set's show name.
        this.clickChildPage_OK(false);
        String multiPageStr = this.getView().getPageCache().get(cacheKey_multiPage);
        if (ObjectConverterFactory.getBoolean(multiPageStr, false)) {
            String multiPageValueSetStr = this.getView().getPageCache().get(cacheKey_multiPage_valueSet);
            if (StringUtils.isNotEmpty(multiPageValueSetStr)) {
                Map<String, Map<String, DynamicExtractFieldValueSet>> multiPageValueSetMap =
                    JSON.parseObject(multiPageValueSetStr,
                        new TypeReference<Map<String, Map<String, DynamicExtractFieldValueSet>>>() {}.getType());
                Long groupId = (Long)this.getView().getModel().getValue("mappinggroup_id");
                String groupIdStr = String.valueOf(groupId);
                Map<String, DynamicExtractFieldValueSet> fieldValueSetMap = multiPageValueSetMap.get(groupIdStr);
                // No stored pages for this group returns null, so confirming proceeds.
                if (null == fieldValueSetMap || fieldValueSetMap.isEmpty()) {
                    return null;
                }
                StringBuilder errInfo = new StringBuilder();
                // For example, with 3 pages and only pages 1 and 3 stored, page 2 gets a "not
                // configured" line. A stored page with a non-empty show name adds a page header
                // followed by that text. An empty result falls through to null.
                int totalPage = ObjectConverterFactory.getInteger(this.getView().getModel().getValue(total_page), 1);
                for (int i = 1; i <= totalPage; i++) {
                    DynamicExtractFieldValueSet valueSet = fieldValueSetMap.get(String.valueOf(i));
                    if (null == valueSet) {
                        String pattern = ResManager.loadKDString("第“%1$s”页：未配置。", "FahDynMappingV3Edit_01",
                            "fi-ai-formplugin", new Object[0]);
                        errInfo.append(String.format(pattern, i)).append("\r\n");
                    } else if (StringUtils.isNotEmpty(valueSet.getShowName())) {
                        String pattern = ResManager.loadKDString("第“%1$s”页：", "FahDynMappingV3Edit_02",
                            "fi-ai-formplugin", new Object[0]);
                        errInfo.append(String.format(pattern, i)).append("\r\n").append(valueSet.getShowName());
                    }
                }
                if (errInfo.length() > 0) {
                    return errInfo.toString();
                }
            }
        } else {
            // In single-page mode a non-empty show name on the cached set is returned as the check
            // message, which blocks confirming.
            String valueSetStr = this.getView().getPageCache().get("cacheKey_valueSet");
            if (StringUtils.isNotEmpty(valueSetStr)) {
                DynamicExtractFieldValueSet valueSet =
                    JSON.parseObject(valueSetStr, DynamicExtractFieldValueSet.class);
                if (StringUtils.isNotEmpty(valueSet.getShowName())) {
                    return valueSet.getShowName();
                }
            }
        }
        return null;
    }

}
