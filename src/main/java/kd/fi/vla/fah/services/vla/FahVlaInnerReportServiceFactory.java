/*
 * Hands out a new inner report service for the page that opened the inner report.
 */
package kd.fi.vla.fah.services.vla;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.constant.vla.FahVlaInnerReportEnum;

/**
 * A new instance is handed out on each call; the detail service keeps its report columns per
 * instance, so sharing one would carry columns between reports.
 */
public class FahVlaInnerReportServiceFactory {
    private FahVlaInnerReportServiceFactory() {
    }

    public static IFahVlaInnerReportService getService(FahVlaInnerReportEnum page) {
        if (page == FahVlaInnerReportEnum.VLA_T_REPORT) {
            return new FahVlaTInnerReportService();
        }
        if (page == FahVlaInnerReportEnum.VLA_DETAIL_REPORT) {
            return new FahVlaDetailInnerReportService();
        }
        // Any other page, null included, raises a business exception.
        throw new KDBizException(ResManager.loadKDString("未知的分户账报表来源页面。", "FahVlaInnerReportServiceFactory_0", "fi-ai-business"));
    }
}
