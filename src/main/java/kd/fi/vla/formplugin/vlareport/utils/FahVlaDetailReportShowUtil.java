/*
 * Opens the inner report form inside the detaildataap container of the detail page. It hands that
 * form the model id and detail record ids this page was itself opened with, and marks the parent
 * as the detail report. The sub-page id is kept in the page cache, so every call reuses one id
 * instead of creating a new page. Filter descriptions are shown through the T-report helper.
 */
package kd.fi.vla.formplugin.vlareport.utils;

import java.util.UUID;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.fi.v2.fah.constant.vla.FahVlaInnerReportEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.formplugin.vlareport.FahVlaDetailReportShowPlugin;

public class FahVlaDetailReportShowUtil {

    public static String getDetailPageId(IPageCache pageCache) {
        return getSubPageId(pageCache, "detaildataap", "detail_data_ap_pageid");
    }

    /**
     * The first call stores containerKey followed by a random UUID; later calls return the cached
     * value.
     */
    public static String getSubPageId(IPageCache pageCache, String containerKey, String pageIdCacheKey) {
        String pageId = pageCache.get(pageIdCacheKey);
        if (StringUtils.isEmpty(pageId)) {
            pageId = containerKey + UUID.randomUUID();
            pageCache.put(pageIdCacheKey, pageId);
        }
        return pageId;
    }

    public static void showFilterDesc(AbstractFormPlugin plugin) {
        FahVlaTReportUtil.showFilterDesc(plugin);
    }

    /**在容器中显示明细报表*/
    public static void showDetailReport(FahVlaDetailReportShowPlugin plugin) {
        showReport(plugin, "detaildataap");
    }

    public static void showReport(AbstractFormPlugin plugin, String containerKey) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();

        FormShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("fah_ck_vlainnerreport");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("ShowType", ShowType.InContainer);
        showParameter.setCustomParam("isInContainer", true);
        showParameter.getOpenStyle().setTargetKey(containerKey);

        // The page id always comes from the detail cache key, whatever containerKey is passed.
        String pageId = getDetailPageId(pageCache);
        showParameter.setPageId(pageId);
        FormShowParameter parentParameter = view.getFormShowParameter();
        // These values are forwarded as they came, so report_detail_ids is still the JSON string
        // set when this page was opened.
        showParameter.setCustomParam("vla_model_id", parentParameter.getCustomParam("vla_model_id"));
        showParameter.setCustomParam("report_detail_ids", parentParameter.getCustomParam("report_detail_ids"));
        showParameter.setCustomParam("parent_page_enum", FahVlaInnerReportEnum.VLA_DETAIL_REPORT.getValue());

        view.showForm(showParameter);
    }
}
