/*
 * Helpers for subledger (xla) data: viewSubLedger opens the subledger records of events, the
 * formal ones (fah_subledger) or the staged ones (fah_subledger_tmp), in a new tab.
 */
package kd.fi.v2.fah.util;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class XLACommonUtil {

    public static void viewSubLedger(IFormView view, List<Object> eventIds, boolean isFormal) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(isFormal ? "fah_subledger" : "fah_subledger_tmp");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("eventid", "in", eventIds));
        view.showForm(parameter);
    }
}
