/*
 * Fills a two-sided report form when it is created: filter and balance-total descriptions first,
 * then the left and right reports, all through FahVlaTReportUtil. The detail button opens the
 * detail report through the same utility class.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.vla.formplugin.vlareport.utils.FahVlaTReportUtil;

public class FahVlaTReportEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btn_viewdetail");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FahVlaTReportUtil.showFilterDesc(this);
        FahVlaTReportUtil.showBalanceTotalDesc(this);

        FahVlaTReportUtil.showLeftReport(this);
        FahVlaTReportUtil.showRightReport(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if ("btn_viewdetail".equals(key)) {
            FahVlaTReportUtil.showDetailReport(this);
        }
    }
}
