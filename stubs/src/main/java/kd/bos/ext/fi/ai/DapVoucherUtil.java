/*
 * Stand-in for the host platform: helpers of the voucher-building extension: the tracker filter of
 * a bill type, and the build report written for a build that failed (a new build report whose one
 * detail row holds the title and the failure).
 */
package kd.bos.ext.fi.ai;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DapVoucherUtil {
    private DapVoucherUtil() {
    }

    /** Narrows tracker rows (ai_daptracker) to the bill type. */
    public static void addBillTypeFilter(String billType, List<QFilter> filters) {
        filters.add(new QFilter("billtype", "=", billType));
    }

    public static void generateNewExceptionReport(Exception e, Object sourceBill, String title, Object book, Object template) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreporthead");
        head.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{head});
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("ai_newbuildreportentry");
        detail.set("buildreportheadid", head.getPkValue());
        detail.set("message", title + " " + e.getMessage());
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }
}
