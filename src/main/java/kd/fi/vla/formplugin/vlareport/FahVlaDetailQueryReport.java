/*
 * Builds and runs the SQL behind the detail report. A filter-builder service, created from the
 * report's filter items and a field-map custom parameter, first analyses the conditions. It then
 * supplies the select list, table name and where clause. The statement gets a dialect prefix and a
 * join hint, both looked up for the default journal scheme, before going to the DAO. dimColumn_dyn
 * is passed to the select-list builder, and whatever it holds is appended to the grid columns in
 * getColumns.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.drivers.common.DatabaseDDLHelperFactory;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.services.vla.FahVlaReportFilterBuilderService;

public class FahVlaDetailQueryReport extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(FahVlaDetailQueryReport.class);

    /**
     * Never cleared in this class, so its contents stay on the plugin instance between query and
     * getColumns.
     */
    protected final List<ReportColumn> dimColumn_dyn = new LinkedList<>();// 动态列

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        StringBuilder sql_report = new StringBuilder();

        FahVlaReportFilterBuilderService filterBuilderService = new FahVlaReportFilterBuilderService(reportQueryParam.getFilter().getFilterItems(), reportQueryParam.getCustomParam().get("fahvladetail_pkfiledmap_data"));
        //组装过滤条件
        Boolean analyResult = filterBuilderService.doAnalyticReportCondition();
        // A failed condition analysis yields null instead of a data set, so no SQL is built or
        // run.
        if (!analyResult) {
            return null;
        }
        //0,获取提示
        String queryHint = DatabaseDDLHelperFactory.getDatabaseDDLHelper(FAHCommonConstant.getDefault_Universal_Journal_SchemeId()).getSelect_Join_Hint();
        //0,获取报表ck数据库靶向
        String dialectPrefix = DatabaseDDLHelperFactory.getKSQLDialectPrefix(FAHCommonConstant.getDefault_Universal_Journal_SchemeId());

        // The hint goes after the where clause on its own line, and the dialect prefix is put
        // before the whole statement below.
        sql_report.append("select ").append(filterBuilderService.genVlaQueryFieldStr(dimColumn_dyn)).append(" from ")
                .append(filterBuilderService.getVlaCKTableName())
                .append(" where ").append(filterBuilderService.doFilterSqlBuilder()).append("\n").append(queryHint);

        String sql = dialectPrefix + " " + sql_report;
        logger.info("FahVlaDetailQueryReport_querySql:{}", sql);
        return FahDimVlaDataQueryDaoServiceFactory.getDaoService().queryDataSet("kd.fi.vla.formplugin.balance.FahDimBalanceQueryReport", sql);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Columns are added only when the dynamic list holds entries; the given list is changed in
        // place and returned.
        if (!dimColumn_dyn.isEmpty())
            columns.addAll(dimColumn_dyn);
        return columns;
    }

}
