/*
 * Report data plugin that returns dimension balances with opening, current-period and closing
 * amounts. query builds two SQL builders from the same filter items and a shared dimension-column
 * list: one for the opening period and one for the current period. From these it derives a
 * dimension filter and fills dimColumn_dyn. Except in the special base-data case, it full-joins
 * the two subqueries into one statement. That statement is passed through a grammar correction and
 * run. getColumns then adds the dynamic columns and three amount groups to the configured header.
 */
package kd.fi.vla.formplugin.balance;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.vla.fah.common.FahDimBalanceRptUtils;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.models.vla.FahDimReportColumnInfo;
import kd.fi.vla.fah.services.report.FahBeginPeriodSqlBuilderService;
import kd.fi.vla.fah.services.report.FahCurrPeriodSqlBuilderService;

/**
 * 描述:维度累计余额查询报表插件<br>
 */
public class FahDimBalanceQueryReport extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(FahDimBalanceQueryReport.class);

    /**
     * 查询动态列
     */
    protected List<ReportColumn> dimColumn_dyn = new ArrayList<>();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        // Stays empty when isSpecialBaseData is true, because only the branch below appends to it.
        StringBuilder sql_report = new StringBuilder();

        // 公共维度动态列
        List<FahDimReportColumnInfo> dimNumberInfoCol = new LinkedList<>();
        // 期初+本期合并
        // 筛选条件+动态维度列
        FahBeginPeriodSqlBuilderService beginPeriodSqlBuilderService =
                new FahBeginPeriodSqlBuilderService(reportQueryParam.getFilter().getFilterItems(), dimNumberInfoCol);
        // Both builders generate their filter SQL before the code below reads their dimension
        // model, zero-display flags and query SQL.
        beginPeriodSqlBuilderService.generateQueryFilterSql();

        FahCurrPeriodSqlBuilderService currPeriodSqlBuilderService =
                new FahCurrPeriodSqlBuilderService(reportQueryParam.getFilter().getFilterItems(), dimNumberInfoCol);
        currPeriodSqlBuilderService.generateQueryFilterSql();

        // The one dimNumberInfoCol list is shared by both builders and by the select field list
        // and join condition built below, so they all use the same dimension columns.
        String filter_dim = FahDimBalanceRptUtils.generateFilterAndDimColumn(beginPeriodSqlBuilderService.getDimModel(),
                this.dimColumn_dyn, dimNumberInfoCol, true);

        // 非特殊基础资料时，期初与本期结果 full join 拼接
        if (!isSpecialBaseData()){
            // res1 holds the opening-period rows and res2 the current-period rows. The join
            // condition comes from the shared dimension columns, and the zero-row display filter
            // comes from the opening builder's two flags.
            sql_report.append("select ").append(FahDimBalanceRptUtils.generateQueryFieldStr(dimNumberInfoCol))
                    .append(" from (").append(beginPeriodSqlBuilderService.generateQuerySql(filter_dim))
                    .append(")res1 full join (").append(currPeriodSqlBuilderService.generateQuerySql(filter_dim))
                    .append(")res2 on ").append(FahDimBalanceRptUtils.generateResultJoinOnSelectStr(dimNumberInfoCol))
                    .append(FahDimBalanceRptUtils.generateResultFilterShowStr(beginPeriodSqlBuilderService.getAccountAmount_zero_notShow(),
                            beginPeriodSqlBuilderService.getBalanceAmount_zero_notShow()))
                    .append("\n");
        }

        // The assembled SQL, empty in the special case, is adjusted by the DAO service before it
        // is logged and run.
        String sql = FahDimVlaDataQueryDaoServiceFactory.getDaoService().reportCorrectSqlGrammatical(sql_report.toString());
        logger.info("FahDimInitbalanceQueryReport_querySql:{}", sql);
        // The class name is passed to queryDataSet as the identifier of this query.
        return FahDimVlaDataQueryDaoServiceFactory.getDaoService().queryDataSet(
                "kd.fi.vla.formplugin.balance.FahDimBalanceQueryReport", sql);
    }


    /**
     * 特殊基础资料判断
     * @return MySQL环境或系统参数 enable_special_basedata 开启时返回 true
     */
    private static boolean isSpecialBaseData() {
        // The parameter defaults to "false", so without it only a MySQL route makes this true.
        DBRoute dbRoute = FahDimVlaDataQueryDaoServiceFactory.getDaoService().getDBRoute();
        return  DBType.MySQL == DB.getDBType(dbRoute)
                || ObjectConverterFactory.getBoolean(SysParamConfig.get("enable_special_basedata", "false"));
    }

    /**
     * 列头信息
     * @param columns 列头配置
     * @return 本次列头
     * @throws Throwable 异常
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // This is the same list object that was passed in, so the caller's column list is extended
        // in place.
        List<AbstractReportColumn> reportColumns = columns;
        // dimColumn_dyn is filled only through query in this class, so dynamic columns appear only
        // when query has already run on this instance.
        if (!dimColumn_dyn.isEmpty()) {
            reportColumns.addAll(dimColumn_dyn);
        }

        // Order of the final header: configured columns, then dynamic dimension columns, then the
        // opening, current-period and closing amount groups.
        reportColumns.add(FahDimBalanceRptUtils.generateAmountGroup("begin_",
                ResManager.loadKDString("期初余额", "FahDimBalanceQueryReport_0", "fi-ai-formplugin")));
        reportColumns.add(FahDimBalanceRptUtils.generateAmountGroup("curr_",
                ResManager.loadKDString("本期发生额", "FahDimBalanceQueryReport_1", "fi-ai-formplugin")));
        reportColumns.add(FahDimBalanceRptUtils.generateAmountGroup("end_",
                ResManager.loadKDString("期末余额", "FahDimBalanceQueryReport_2", "fi-ai-formplugin")));

        return reportColumns;
    }
}
