/*
 * The ledger inner report under the detail page: it lists the ledger rows whose ids the page was
 * opened with ("report_detail_ids", a JSON list), from the table of the model "vla_model_id", with
 * the booked date and every structure field.
 */
package kd.fi.vla.fah.services.vla;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.sqlbuilder.dynsql.params.FahDynQueryExecutionPlanBuilder;
import kd.fi.v2.fah.sqlbuilder.dynsql.plan.FahDynQueryExecutionPlan;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;
import kd.fi.vla.fah.FahDynQueryServiceFactory;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;
import kd.fi.vla.fah.dto.FahVlaStrucFieldModel;

public class FahVlaDetailInnerReportService implements IFahVlaInnerReportService {
    /**
     * Custom parameters that rebuildQueryParam copies from the page into the query; only the model
     * id and the detail ids are read in this class.
     */
    protected static final String[] PARAMS = {"vla_model_id", "report_detail_ids", "t_report_direction", "parent_page_enum"};
    /**
     * query fills this list and getColumns reads it, so columns appear only after query ran on
     * this same instance. A second query on the instance appends them again.
     */
    protected final List<AbstractReportColumn> dataColumns = new ArrayList<>();

    protected static Long modelId(java.util.Map<String, Object> params) {
        return ObjectConverterFactory.getLong(params.get("vla_model_id"));
    }

    /**
     * Blank or absent JSON gives an empty list, which verifyQuery rejects.
     */
    protected static List<Long> detailIds(java.util.Map<String, Object> params) {
        List<Long> ids = new ArrayList<>();
        Object json = params.get("report_detail_ids");
        if (StringUtils.isNotBlank(json)) {
            for (Object id : FahSerializeHelper.fromJsonArrayString(json.toString(), Long.class)) {
                ids.add(ObjectConverterFactory.getLong(id));
            }
        }
        return ids;
    }

    @Override
    public void setModelValue(AbstractReportFormPlugin plugin) {
        plugin.getModel().setValue("vlamodel", modelId(plugin.getView().getFormShowParameter().getCustomParams()));
    }

    /**
     * Checks every condition instead of stopping at the first failure. The result is true only
     * when errorMsg is empty, which includes any messages the caller put there before.
     */
    @Override
    public boolean verifyQuery(AbstractReportFormPlugin plugin, ReportQueryParam queryParam, List<String> errorMsg) {
        FormShowParameter show = plugin.getView().getFormShowParameter();
        Long modelId = modelId(show.getCustomParams());
        if (modelId == null) {
            errorMsg.add(ResManager.loadKDString("未指定分户账模型。", "FahVlaDetailInnerReportService_0", "fi-ai-business"));
        } else if (!QueryServiceHelper.exists("fah_vla_model", new QFilter[]{new QFilter("id", "=", modelId)})) {
            errorMsg.add(ResManager.loadKDString("配置的分户账模型已不存在，可能被删除。", "FahVlaDetailInnerReportService_2", "fi-ai-business"));
        }
        if (detailIds(show.getCustomParams()).isEmpty()) {
            errorMsg.add(ResManager.loadKDString("没有符合条件的分户账明细数据。", "FahVlaDetailInnerReportService_1", "fi-ai-business"));
        }
        return errorMsg.isEmpty();
    }

    /** Hands the page's parameters to the query. */
    @Override
    public ReportQueryParam rebuildQueryParam(AbstractReportFormPlugin plugin, ReportQueryParam queryParam) {
        FormShowParameter show = plugin.getView().getFormShowParameter();
        // Copies only the non-null parameters. query reads them from the query parameter, not from
        // the page.
        for (String key : PARAMS) {
            if (show.getCustomParam(key) != null) {
                queryParam.getCustomParam().put(key, show.getCustomParam(key));
            }
        }
        return queryParam;
    }

    @Override
    public DataSet query(AbstractReportListDataPlugin plugin, ReportQueryParam queryParam, Object selectedObj) {
        Long modelId = modelId(queryParam.getCustomParam());
        // Dereferences the model row directly, relying on the model's existence, which verifyQuery
        // checks before a query.
        String table = QueryServiceHelper.queryOne("fah_vla_model", "regcktable", new QFilter[]{new QFilter("id", "=", modelId)})
                .getString("regcktable");
        FahDynQueryExecutionPlanBuilder builder = new FahDynQueryExecutionPlanBuilder();
        builder.register_QueryTable(FahVlaReportFilterBuilderService.ALIAS, table, Boolean.TRUE);
        builder.addQueryField(FahVlaReportFilterBuilderService.ALIAS, "fid", null, Boolean.FALSE);
        builder.addQueryField(FahVlaReportFilterBuilderService.ALIAS, "fbookeddate", null, Boolean.FALSE);
        // The date column comes first, then one column per structure field in the map's order,
        // matching the order of the selected fields.
        dataColumns.add(ReportColumn.createSimpleColumn("fbookeddate", ReportColumn.TYPE_DATE, new LocaleString("记账日期")));
        for (FahVlaStrucFieldModel f : FahVlaDataDao.queryVlaStrucDimInfo(modelId).values()) {
            builder.addQueryField(FahVlaReportFilterBuilderService.ALIAS, f.getFnumber(), f.getFdatatype(), Boolean.FALSE);
            dataColumns.add(FahVlaReportFilterBuilderService.fieldColumn(f));
        }
        // Limits the rows to the requested ids. Ordering by booked date then fid keeps rows with
        // the same date in a stable order.
        builder.addCondition(FahVlaReportFilterBuilderService.ALIAS, "fid", "in", detailIds(queryParam.getCustomParam()));
        builder.addOrderBy(FahVlaReportFilterBuilderService.ALIAS, "fbookeddate");
        builder.addOrderBy(FahVlaReportFilterBuilderService.ALIAS, "fid");
        FahDynQueryExecutionPlan plan = builder.buildExecutionPlan();
        // The plan's SQL and positional parameters run on the query service of this model's store.
        return FahDynQueryServiceFactory.getFahDynQueryServiceFromVlaModel(modelId).query(plan.getBaseSql(), plan.getSqlParams());
    }

    @Override
    public List<AbstractReportColumn> getColumns(AbstractReportListDataPlugin plugin, List<AbstractReportColumn> columns) {
        columns.addAll(dataColumns);
        return columns;
    }
}
