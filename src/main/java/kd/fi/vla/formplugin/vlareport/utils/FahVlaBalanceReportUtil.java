/*
 * Turns the row a user picks on the balance report into a drill-down page. queryTReport and
 * queryDetail take the first selected row and rebuild the report filter from the form model, the
 * page cache and that row. They run a dynamic query for the matching detail record ids and open a
 * new main tab. The tab gets the model id, the ids as JSON and a JSON description of the filter.
 * The T-report path also passes a text line of the row's total fields. Both paths rely on the page
 * cache entry holding the context key dimensions and on the model fields vladata, vladimdatastr,
 * vladimdata and deadline.
 */
package kd.fi.vla.formplugin.vlareport.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.fi.ai.util.DateUtil;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FahEntityPageConstant;
import kd.fi.v2.fah.constant.vla.FahVlaReportConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.vla.FahVlaReportFilterDTO;
import kd.fi.v2.fah.dto.vla.FahVlaReportFilterDescDTO;
import kd.fi.v2.fah.sqlbuilder.dynsql.params.FahDynQueryExecutionPlanBuilder;
import kd.fi.v2.fah.sqlbuilder.dynsql.plan.FahDynQueryExecutionPlan;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;
import kd.fi.vla.fah.FahDynQueryServiceFactory;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;
import kd.fi.vla.fah.dto.FahVlaStrucFieldModel;
import kd.fi.vla.fah.services.vla.FahVlaReportFilterBuilderService;
import kd.fi.vla.formplugin.vlareport.FahVlaBalanceReportEdit;

/**功能描述: 分户余额表工具类
 */
public class FahVlaBalanceReportUtil {
    private static final Log log = LogFactory.getLog(FahVlaBalanceReportUtil.class);

    /**跳转余额表分析（T型）*/
    public static void queryTReport(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        DynamicObject selectedRow = getSingleSelectedRow(view);
        // With no row selected, nothing opens and no query runs.
        if (Objects.isNull(selectedRow)) {
            return;
        }
        FormShowParameter showParameter = buildReportQueryShowParameter(plugin,selectedRow,
                "fah_vlabalance_treport", "filter_desc");
        // Only the T report receives the totals text, and it is read from the same selected row
        // that drove the id query, so the two match.
        showParameter.setCustomParam("balance_total_info",getBalanceTotalInfo(selectedRow));
        view.showForm(showParameter);
    }

    /**跳转分户账明细表*/
    public static void queryDetail(FahVlaBalanceReportEdit plugin) {
        IFormView view = plugin.getView();
        DynamicObject selectedRow = getSingleSelectedRow(view);
        if (Objects.isNull(selectedRow)) {
            return;
        }
        // The description goes under the same key filter_desc as for the T report, so both target
        // pages read it through FahVlaTReportUtil.getFilterDesc.
        FormShowParameter showParameter = buildReportQueryShowParameter(plugin,
                selectedRow,
                "fah_vla_deatildata",
                "filter_desc");
        view.showForm(showParameter);
    }


    /**组装跳转报表的showFormParam*/
    private static FormShowParameter buildReportQueryShowParameter(AbstractFormPlugin plugin,
                                                                   DynamicObject selectedRow,
                                                                   String formId,
                                                                   String filterDescParamKey) {
        IDataModel model = plugin.getView().getModel();
        IPageCache pageCache = plugin.getPageCache();

        // The filter is built first because the id query needs it. The description is built
        // separately from the same model, cache and row, so both must read the same keys to stay
        // consistent.
        FahVlaReportFilterDTO filterDto = getFilter(model, pageCache, selectedRow);
        List<Long> vlaDetailIds = queryVlaDetailIds(filterDto);
        FahVlaReportFilterDescDTO filterDesc = getFilterDesc(model, pageCache, selectedRow);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("vla_model_id", filterDto.getVlaModelId());
        // Ids travel as a JSON string, and the T and detail pages forward this exact value
        // unchanged to their inner reports.
        showParameter.setCustomParam("report_detail_ids",
                FahSerializeHelper.toJsonString(vlaDetailIds));
        showParameter.setCustomParam(filterDescParamKey,
                FahSerializeHelper.toJsonString(filterDesc));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * Runs the filter against the model's detail table and returns every fid found, in the order
     * the data set yields them, or an empty list when nothing matches.
     */
    private static List<Long> queryVlaDetailIds(FahVlaReportFilterDTO filterDto) {
        FahVlaReportFilterBuilderService filterService = new FahVlaReportFilterBuilderService(filterDto);
        //构造查询sql和参数
        FahDynQueryExecutionPlanBuilder builder = new FahDynQueryExecutionPlanBuilder();
        // The table is registered under alias vlatable before the filter service adds the fields
        // and conditions for the DTO's values, so the service can refer to it.
        builder.register_QueryTable("vlatable", filterService.getVlaCKTableName(), Boolean.TRUE);
        // The model id returned here, not the one read directly from the DTO, selects the query
        // service that runs the SQL.
        Long vlaModelId = filterService.genVlaQueryFieldAndSegment(builder);
        FahDynQueryExecutionPlan fahDynQueryExecutionPlan = builder.buildExecutionPlan();
        String baseSql = fahDynQueryExecutionPlan.getBaseSql();
        log.info("FahVlaBalanceReportUtil.queryVlaDetailIds--querySql:{},params:{}", baseSql, fahDynQueryExecutionPlan.getSqlParams());

        List<Long> vlaDetailIds = new ArrayList<>(10);
        // try-with-resources closes the data set even if reading a row fails.
        try (DataSet rows = FahDynQueryServiceFactory.getFahDynQueryServiceFromVlaModel(vlaModelId)
                .query(baseSql, fahDynQueryExecutionPlan.getSqlParams())) {
            for (Row row : rows) {
                vlaDetailIds.add(row.getLong("fid"));
            }
        }
        return vlaDetailIds;
    }

    /**
     * Collects the machine-readable filter: the model, scheme and table from vladata, the key
     * dimension ids taken from the selected row, the preset dimension values and the cut-off date.
     */
    private static FahVlaReportFilterDTO getFilter(IDataModel model, IPageCache pageCache, DynamicObject selectedRow) {
        //分户账筛选条件
        FahVlaReportFilterDTO filterDTO = new FahVlaReportFilterDTO();
        //分户账id、方案id、分户账明细表名
        DynamicObject vlaModel = (DynamicObject) model.getValue("vladata");
        filterDTO.setVlaModelId(vlaModel.getLong("id"));
        filterDTO.setSchemeId(vlaModel.getLong("schemeid"));
        filterDTO.setVlaCKTableName(vlaModel.getString("regcktable"));
        //分户账上下文主键维度的值
        {
            // The cache holds a JSON map from field number to structure field id. Without it, no
            // key dimension filter is added at all.
            String pkFieldMapJson = pageCache.get("fahvladetail_pkfiledmap_data");
            if (StringUtils.isNotEmpty(pkFieldMapJson)) {
                // Every id in the cached map is expected to be in this structure map, since the
                // result of get is used without a check.
                Map<Long, FahVlaStrucFieldModel> fieldModelMap = FahVlaDataDao.queryVlaStrucDimInfo(filterDTO.getVlaModelId());
                Map<String, Long> pkNumberAndIds = (Map) SerializationUtils.fromJsonString(pkFieldMapJson, Map.class);
                for (Map.Entry<String, Long> entry : pkNumberAndIds.entrySet()) {
                    // The value is converted rather than used as is, because the raw Map from JSON
                    // does not guarantee Long elements; a small id may arrive as an Integer.
                    Long id = ObjectConverterFactory.getLong(entry.getValue());
                    FahVlaStrucFieldModel fahVlaStrucFieldModel = fieldModelMap.get(id);
                    DynamicObject data = selectedRow.getDynamicObject(fahVlaStrucFieldModel.getFnumber());
                    // A row with no value for this dimension adds no filter for it, so the
                    // drill-down is not narrowed on that dimension.
                    if (data == null) continue;
                    filterDTO.putVlaPkFieldFilterData(id, data.getLong("id"));
                }
            }
        }
        //分户账预设维度的值
        {
            String dimData = (String) model.getValue("vladimdatastr");
            if (StringUtils.isNotEmpty(dimData)) {
                // vladimdatastr holds the preset dimensions as JSON, while the description method
                // reads the text field vladimdata instead.
                filterDTO.setVlaDimFilterData((Map) SerializationUtils.fromJsonString(dimData, Map.class));
            }
        }
        //截至日期
        {
            Date deadLine = (Date) model.getValue("deadline");
            // The date is set even when null, unlike the description, which then leaves the date
            // line out.
            filterDTO.setEndDate(deadLine);
        }
        return filterDTO;
    }


    /**
     * Builds the readable counterpart of getFilter from the same inputs, with one localized text
     * per filter line.
     */
    private static FahVlaReportFilterDescDTO getFilterDesc(IDataModel model, IPageCache pageCache, DynamicObject selectedRow) {
        //描述信息
        FahVlaReportFilterDescDTO filterDescDTO = new FahVlaReportFilterDescDTO();
        DynamicObject vlaModel = (DynamicObject) model.getValue("vladata");
        //分户账模型描述,即所筛选的分户账
        String modelName = String.format(ResManager.loadKDString("分户账模型：%1$s", "FahVlaBalanceReportUtil_0", "fi-ai-formplugin"), vlaModel.getString("name"));
        filterDescDTO.setVlaDataFilter(modelName);
        //分户账上下文主键维度描述
        {
            String pkFieldMapJson = pageCache.get("fahvladetail_pkfiledmap_data");
            if (StringUtils.isNotEmpty(pkFieldMapJson)) {
                Map<Long, FahVlaStrucFieldModel> fieldModelMap = FahVlaDataDao.queryVlaStrucDimInfo(vlaModel.getLong("id"));
                Map<String, Long> pkNumberAndIds = (Map) SerializationUtils.fromJsonString(pkFieldMapJson, Map.class);
                for (Map.Entry<String, Long> entry : pkNumberAndIds.entrySet()) {
                    // The key is the field number, and it chooses which description slot gets the
                    // text.
                    String number = (String) entry.getKey();
                    Long id = ObjectConverterFactory.getLong(entry.getValue());
                    FahVlaStrucFieldModel strucFld = fieldModelMap.get(id);
                    DynamicObject data = selectedRow.getDynamicObject(strucFld.getFnumber());
                    if (data == null) continue;
                    // The value's entity metadata gives the name of its name property, so the text
                    // shows that name rather than the id.
                    Map<String, String> baseDataProp = FahEntityMetaHelper.getBaseDataProp(data.getDataEntityType().getName());
                    String propertyName = (String) baseDataProp.get("name");
                    // For example, a structure field named Region whose row value has name X gives
                    // Region, the localized colon, then X.
                    String desc = strucFld.getFname() + FahEntityPageConstant.getMultiLangEnumerationColon() + data.getString(propertyName);
                    // Only basedata0 to basedata4 and asstdata0 to asstdata4 are kept; any other
                    // number is dropped without error.
                    switch (number) {
                    case "basedata0":
                        filterDescDTO.setBasedataFilter0(desc);
                        break;
                    case "basedata1":
                        filterDescDTO.setBasedataFilter1(desc);
                        break;
                    case "basedata2":
                        filterDescDTO.setBasedataFilter2(desc);
                        break;
                    case "basedata3":
                        filterDescDTO.setBasedataFilter3(desc);
                        break;
                    case "basedata4":
                        filterDescDTO.setBasedataFilter4(desc);
                        break;
                    case "asstdata0":
                        filterDescDTO.setAsstdataFilter0(desc);
                        break;
                    case "asstdata1":
                        filterDescDTO.setAsstdataFilter1(desc);
                        break;
                    case "asstdata2":
                        filterDescDTO.setAsstdataFilter2(desc);
                        break;
                    case "asstdata3":
                        filterDescDTO.setAsstdataFilter3(desc);
                        break;
                    case "asstdata4":
                        filterDescDTO.setAsstdataFilter4(desc);
                    }
                }
            }
        }
        //分户账预设维度描述
        {
            String dimData = (String) model.getValue("vladimdata");
            if (StringUtils.isNotEmpty(dimData)) {
                filterDescDTO.setVlaDimDataFilter(dimData);
            }
        }
        //截至日期
        {
            Date deadLine = (Date) model.getValue("deadline");
            // With no deadline, the date line stays unset, and the T page then hides its label.
            if (deadLine != null) {
                String endDate = String.format(ResManager.loadKDString("截止日期：%1$s", "FahVlaBalanceReportUtil_1", "fi-ai-formplugin"), DateUtil.getShortFormat().format(deadLine));
                filterDescDTO.setEndDateFilter(endDate);
            }
        }
        return filterDescDTO;
    }

    /**
     * Returns the selected rows in selection order. The list is empty when the list control is
     * absent, nothing is selected or the model has no rows.
     */
    public static List<DynamicObject> getSelectedRows(IFormView view) {
        ReportList reportList = (ReportList) view.getControl("reportlistap");
        if (reportList == null) {
            return Collections.emptyList();
        }
        int[] selectedRowsIndex = reportList.getEntryState().getSelectedRows();
        if (selectedRowsIndex == null || selectedRowsIndex.length == 0) {
            return Collections.emptyList();
        }
        IReportListModel reportModel = reportList.getReportModel();
        int rowCount = reportModel.getRowCount();
        if (rowCount <= 0) {
            return Collections.emptyList();
        }
        // The capacity is the total row count, an upper bound, not the selection size.
        List<DynamicObject> selectedRows = new ArrayList<>(rowCount);
        for (int rowIndex : selectedRowsIndex) {
            selectedRows.add(reportModel.getRowData(rowIndex));
        }
        return selectedRows;
    }

    public static DynamicObject getSingleSelectedRow(IFormView view) {
        List<DynamicObject> selectedRows = getSelectedRows(view);
        // Only the first selected index counts when several rows are chosen; the result is null
        // when none are.
        return CollectionUtils.isEmpty(selectedRows)? null : selectedRows.get(0);
    }

    /**获取选中行的合计字段信息*/
    public static String getBalanceTotalInfo(DynamicObject selectRow) {
        // Returns null for a null row or a row with no total fields, so the T page then receives
        // no totals text.
        if (selectRow == null) {
            return null;
        }
        List<PairTuple<String, String>> calcField = getCalcField(selectRow.getDynamicObjectType());
        if (calcField.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each field adds three spaces, its display name, the localized colon and its value. Two
        // fields holding 10 and 20 give two such segments, in property order.
        for (PairTuple<String, String> calcFieldPair : calcField) {
            sb.append("   ")
                    .append(calcFieldPair.getValue())
                    .append(FahEntityPageConstant.getMultiLangEnumerationColon())
                    .append(selectRow.get(calcFieldPair.getKey()));
        }
        return sb.toString();
    }


    /**
     * Scans the row type's properties in their collection order and keeps those that
     * FahVlaReportConstant.isCalcField accepts. Each kept property is paired with its display name
     * in the current locale.
     */
    public static List<PairTuple<String, String>> getCalcField(DynamicObjectType dynamicObjectType) {
        List<PairTuple<String, String>> calcFields = new ArrayList<>(8);
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (FahVlaReportConstant.isCalcField(property.getName())) {
                PairTuple<String, String> calcFieldPair = new PairTuple<>(property.getName(),
                        MultiLangUtil.getStringFromLocaleString(property.getDisplayName()));
                calcFields.add(calcFieldPair);
            }
        }
        return calcFields;
    }


}
