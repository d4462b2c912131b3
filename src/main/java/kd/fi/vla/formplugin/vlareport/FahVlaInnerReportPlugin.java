/*
 * Drives the form side of an inner report, delegating each step to a service picked by the
 * "parent_page_enum" custom parameter and cached after first use. On new data the service fills
 * the filter model, after binding the query fires at once, and before each query the service
 * validates and then rebuilds the parameters.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.v2.fah.constant.vla.FahVlaInnerReportEnum;
import kd.fi.vla.fah.services.vla.FahVlaInnerReportServiceFactory;
import kd.fi.vla.fah.services.vla.IFahVlaInnerReportService;

public class FahVlaInnerReportPlugin extends AbstractReportFormPlugin {

    private IFahVlaInnerReportService service;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getService().setModelValue(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ((ReportView) this.getView()).fireQuery();
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> errorMsg = new ArrayList<>(10);
        // The service fills errorMsg, and each message is shown as its own tip.
        boolean result = getService().verifyQuery(this, queryParam, errorMsg);
        for (String s : errorMsg) {
            this.getView().showTipNotification(s);
        }
        // Short-circuit: when the service rejects, the base check is not run.
        return result && super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The base class receives the rebuilt parameter, not the one passed in.
        queryParam = getService().rebuildQueryParam(this, queryParam);
        super.beforeQuery(queryParam);
    }


    public IFahVlaInnerReportService getService() {
        if (service == null) {
            service = FahVlaInnerReportServiceFactory.getService(getParentPageEnum());
        }
        return service;
    }

    public FahVlaInnerReportEnum getParentPageEnum() {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("parent_page_enum");
        return FahVlaInnerReportEnum.getByValue(customParam);
    }

}
