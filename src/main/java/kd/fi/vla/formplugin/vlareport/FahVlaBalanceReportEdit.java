/*
 * Balance-report form that keeps the inherited dynamic filter handling and, after querytreport or
 * querydetail completes, passes this plugin to the matching FahVlaBalanceReportUtil method.
 */
package kd.fi.vla.formplugin.vlareport;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.vla.formplugin.vlareport.utils.FahVlaBalanceReportUtil;

public class FahVlaBalanceReportEdit extends AbstractFahVlaReportEditPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Any other operation key does nothing; the source is cast to AbstractOperate, so a null
        // key would fail in the switch.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "querytreport":
                FahVlaBalanceReportUtil.queryTReport(this);
                break;
            case "querydetail":
                FahVlaBalanceReportUtil.queryDetail(this);
                break;
            default:
                break;
        }
    }
}
