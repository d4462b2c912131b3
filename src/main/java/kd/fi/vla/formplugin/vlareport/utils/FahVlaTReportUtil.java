/*
 * Reads the parameters passed to the T analysis page and lays out its parts: the filter
 * description labels, the totals line, and two inner report panes for the left and right sides.
 * Each pane is the inner report form opened in its own container with its own cached page id, so
 * the left and right panes stay separate pages across repeated calls. The description and totals
 * are computed by the opening page and only read here. showDetailReport passes the same ids and
 * description on to the detail page without querying again.
 */
package kd.fi.vla.formplugin.vlareport.utils;

import java.util.UUID;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.fi.v2.fah.constant.vla.FahVlaInnerReportEnum;
import kd.fi.v2.fah.constant.vla.FahVlaTReportDirectionEnum;
import kd.fi.v2.fah.dto.vla.FahVlaReportFilterDescDTO;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;
import kd.fi.vla.formplugin.vlareport.FahVlaTReportEditPlugin;

public class FahVlaTReportUtil {
    public static FahVlaReportFilterDescDTO getFilterDesc(FormShowParameter showParameter) {
        // Returns null when filter_desc is absent or empty, and showFilterDesc then changes no
        // label.
        String customParam = (String)showParameter.getCustomParam("filter_desc");
        if (StringUtils.isNotEmpty(customParam)) {
            return FahSerializeHelper.fromJsonString(customParam, FahVlaReportFilterDescDTO.class);
        }
        return null;
    }

    public static String getBalanceTotalDesc(FormShowParameter parameter) {
        // The result may be null when the selected row had no total fields.
        return (String)parameter.getCustomParam("balance_total_info");
    }

    public static String getTSubPageId(IPageCache pageCache, String containerKey, String pageIdCacheKey) {
        // Same caching rule as the detail helper: containerKey plus a random UUID on first use,
        // then the cached id afterwards.
        String pageId = pageCache.get(pageIdCacheKey);
        if (StringUtils.isEmpty(pageId)) {
            pageId = containerKey + UUID.randomUUID();
            pageCache.put(pageIdCacheKey, pageId);
        }
        return pageId;
    }

    public static void showFilterDesc(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        FahVlaReportFilterDescDTO filterDesc = getFilterDesc(view.getFormShowParameter());
        if (filterDesc == null) {
            return;
        }
        // Each label is shown only when its text is non-empty, so unused dimension slots are
        // hidden.
        initFilterDescField(view, "vladatafilter", filterDesc.getVlaDataFilter());
        initFilterDescField(view, "basedatafilter0", filterDesc.getBasedataFilter0());
        initFilterDescField(view, "basedatafilter1", filterDesc.getBasedataFilter1());
        initFilterDescField(view, "basedatafilter2", filterDesc.getBasedataFilter2());
        initFilterDescField(view, "basedatafilter3", filterDesc.getBasedataFilter3());
        initFilterDescField(view, "basedatafilter4", filterDesc.getBasedataFilter4());
        initFilterDescField(view, "asstdatafilter0", filterDesc.getAsstdataFilter0());
        initFilterDescField(view, "asstdatafilter1", filterDesc.getAsstdataFilter1());
        initFilterDescField(view, "asstdatafilter2", filterDesc.getAsstdataFilter2());
        initFilterDescField(view, "asstdatafilter3", filterDesc.getAsstdataFilter3());
        initFilterDescField(view, "asstdatafilter4", filterDesc.getAsstdataFilter4());
        initFilterDescField(view, "vladimfilter", filterDesc.getVlaDimDataFilter());
        initFilterDescField(view, "deadlinefilter", filterDesc.getEndDateFilter());
    }

    private static void initFilterDescField(IFormView view, String filterDescKey, String filterDesc) {
        // Hiding needs no control lookup, while showing expects the key to name a Label control.
        if (StringUtils.isEmpty(filterDesc)) {
            view.setVisible(Boolean.FALSE, new String[]{filterDescKey});
        } else {
            Label ctrl = (Label)view.getControl(filterDescKey);
            ctrl.setText(filterDesc);
            view.setVisible(Boolean.TRUE, new String[]{filterDescKey});
        }
    }

    public static void showBalanceTotalDesc(FahVlaTReportEditPlugin plugin) {
        IFormView view = plugin.getView();
        Label ctrl = (Label)view.getControl("bltotalinfo");
        // The text comes straight from the show parameter, with no formatting here.
        ctrl.setText(getBalanceTotalDesc(view.getFormShowParameter()));
    }

    public static void showLeftReport(AbstractFormPlugin plugin) {
        // Left and right use different container and cache keys, so each pane keeps its own page
        // id.
        showReport(plugin, FahVlaTReportDirectionEnum.LEFT.getValue(), "tleftap", "t_left_ap_pageId");
    }

    public static void showRightReport(AbstractFormPlugin plugin) {
        showReport(plugin, FahVlaTReportDirectionEnum.RIGHT.getValue(), "trightap", "t_right_ap_pageId");
    }

    public static void showReport(AbstractFormPlugin plugin, String transDirection, String containerKey, String pageIdCacheKey) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        FormShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("fah_ck_vlainnerreport");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("ShowType", ShowType.InContainer);
        showParameter.setCustomParam("isInContainer", true);
        showParameter.getOpenStyle().setTargetKey(containerKey);
        String pageId = getTSubPageId(pageCache, containerKey, pageIdCacheKey);
        showParameter.setPageId(pageId);
        FormShowParameter parentParameter = view.getFormShowParameter();
        showParameter.setCustomParam("vla_model_id", parentParameter.getCustomParam("vla_model_id"));
        showParameter.setCustomParam("report_detail_ids", parentParameter.getCustomParam("report_detail_ids"));
        // Only this direction value differs between the two panes; both get the same model id and
        // detail ids.
        showParameter.setCustomParam("t_report_direction", transDirection);
        showParameter.setCustomParam("parent_page_enum", FahVlaInnerReportEnum.VLA_T_REPORT.getValue());
        view.showForm(showParameter);
    }

    public static void showDetailReport(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        FormShowParameter parentParameter = view.getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_vla_deatildata");
        showParameter.setCustomParam("vla_model_id", parentParameter.getCustomParam("vla_model_id"));
        showParameter.setCustomParam("report_detail_ids", parentParameter.getCustomParam("report_detail_ids"));
        // The detail page receives the ids already computed for this T page, so it lists exactly
        // the records behind it.
        showParameter.setCustomParam("filter_desc", parentParameter.getCustomParam("filter_desc"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
