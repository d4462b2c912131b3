/*
 * Stand-in for the host platform: account versions. Versions of an account share its master id;
 * the version for a period is the one whose start date is the latest on or before the period's end
 * (a version without a start date counts as the earliest). With no version found the account
 * itself is kept.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {
    private AccountRefUtils() {
    }

    public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam param) {
        Date end = param.getPeriod().getDate("enddate");
        DynamicObject best = param.getAccount();
        Date bestStart = null;
        for (DynamicObject v : BusinessDataServiceHelper.load("bd_accountview", null, new QFilter[]{new QFilter("masterid", "=", param.getMasterId())})) {
            Date start = v.getDate("startdate");
            if ((start == null || end == null || !start.after(end)) && (bestStart == null || (start != null && start.after(bestStart)))) {
                best = v;
                bestStart = start;
            }
        }
        return best;
    }
}
