/*
 * The behaviour of the ledger inner report for one opening page: filling the report form, checking
 * and completing the query parameter, and supplying the rows and columns.
 */
package kd.fi.vla.fah.services.vla;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public interface IFahVlaInnerReportService {
    void setModelValue(AbstractReportFormPlugin plugin);

    boolean verifyQuery(AbstractReportFormPlugin plugin, ReportQueryParam queryParam, List<String> errorMsg);

    ReportQueryParam rebuildQueryParam(AbstractReportFormPlugin plugin, ReportQueryParam queryParam);

    DataSet query(AbstractReportListDataPlugin plugin, ReportQueryParam queryParam, Object selectedObj);

    List<AbstractReportColumn> getColumns(AbstractReportListDataPlugin plugin, List<AbstractReportColumn> columns);
}
