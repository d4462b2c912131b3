/*
 * After new form data is created, a utility that receives this plugin first shows the filter
 * description, then the detail report.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.vla.formplugin.vlareport.utils.FahVlaDetailReportShowUtil;

/**
 * 明细报告展示插件：新建数据后展示过滤条件描述与明细报告
 */
public class FahVlaDetailReportShowPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FahVlaDetailReportShowUtil.showFilterDesc(this);
        FahVlaDetailReportShowUtil.showDetailReport(this);

    }
}
