/*
 * Supplies the data and columns of an inner report by delegating both to a service chosen from the
 * "parent_page_enum" value in the query's custom parameters. The service is resolved once on first
 * use and cached, and each call passes this plugin so the service can reach its query context.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.v2.fah.constant.vla.FahVlaInnerReportEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.vla.fah.services.vla.FahVlaInnerReportServiceFactory;
import kd.fi.vla.fah.services.vla.IFahVlaInnerReportService;

public class FahVlaInnerReportListDataPlugin  extends AbstractReportListDataPlugin {

    private IFahVlaInnerReportService service;

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return getService().query(this, reportQueryParam, o);
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return getService().getColumns(this, columns);
    }

    public IFahVlaInnerReportService getService() {
        // Resolved lazily because the query parameter is needed to pick the service; later calls
        // reuse it.
        if (service == null) {
            FahVlaInnerReportEnum reportEnum = getReportEnum();
            service = FahVlaInnerReportServiceFactory.getService(reportEnum);
        }
        return service;
    }


    public FahVlaInnerReportEnum getReportEnum() {
        Map<String, Object> customParam = getQueryParam().getCustomParam();
        String pageEnum = ObjectConverterFactory.getString(customParam.get("parent_page_enum"));
        return FahVlaInnerReportEnum.getByValue(pageEnum);
    }

}
