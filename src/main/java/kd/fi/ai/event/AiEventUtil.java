/*
 * Helpers for external data records (ai_event): the "has voucher" flag of records, and the
 * vouchers the tracker links to a record, with the org of each.
 */
package kd.fi.ai.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;

public class AiEventUtil {
    private AiEventUtil() {
    }

    /** Sets the "has voucher" flag of the given records. */
    public static void updateHasVoucher(List<Long> eventIds, boolean hasVoucher) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_ai_event set fhasvoucher = ? where", hasVoucher ? "1" : "0");
        sql.appendIn("fid", eventIds.toArray());
        DB.update(DBRoute.of("fi"), sql.getSql(), sql.getParams());
    }

    /** The tracker rows of the record (as the bill type its model gives it): voucherid and org; null for an unknown record. */
    public static DynamicObjectCollection queryDapRelationById(Long eventId) {
        java.util.Map<String, List<Long>> groups = ExtDataQueryHelper.groupByBillType(java.util.Collections.singletonList(eventId));
        if (groups.isEmpty()) {
            return null;
        }
        String billType = groups.keySet().iterator().next();
        return QueryServiceHelper.query("ai_daptracker", "voucherid,orgid org",
                new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("sourcebillid", "=", eventId)}, "voucherid");
    }
}
