/*
 * Reads the event tracker (t_fah_evt_tracker), which links each source bill an event request
 * processed to the event, the subledger entry and the general-ledger voucher made from it.
 */
package kd.fi.v2.fah.dao.event;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EventTrackerDao {
    private static final DBRoute FAH = DBRoute.of("fah");

    private EventTrackerDao() {
    }

    /** Voucher id to its org, for the general-ledger vouchers the request made. */
    public static Map<Long, Long> queryGLHeaderId(Long requestId) {
        return DB.query(FAH, "select distinct fglvoucherid, forgid from t_fah_evt_tracker where frequestid = ? and fglvoucherid <> 0"
                + " order by fglvoucherid", new Object[]{requestId}, rs -> {
                    Map<Long, Long> result = new LinkedHashMap<>();
                    while (rs.next()) {
                        result.put(rs.getLong(1), rs.getLong(2));
                    }
                    return result;
                });
    }

    /** Subledger entry id to the number of the general-ledger voucher made from it, for those that have one. */
    public static Map<Long, String> queryGLVchByXlaIds(Collection<Object> xlaIds) {
        Map<Long, String> result = new LinkedHashMap<>();
        Map<Long, Long> vouchers = vouchersOf(xlaIds);
        if (vouchers.isEmpty()) {
            return result;
        }
        Map<Long, String> numbers = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter("id", "in", vouchers.values()).toArray())) {
            numbers.put(row.getLong("id"), row.getString("billno"));
        }
        for (Map.Entry<Long, Long> e : vouchers.entrySet()) {
            result.put(e.getKey(), numbers.get(e.getValue()));
        }
        return result;
    }

    /** The general-ledger voucher made from the subledger entry, or null. */
    public static Long queryGLVchIdByXlaId(Long xlaId) {
        return vouchersOf(Collections.singletonList(xlaId)).get(xlaId);
    }

    private static Map<Long, Long> vouchersOf(Collection<?> xlaIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        if (xlaIds == null || xlaIds.isEmpty()) {
            return result;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < xlaIds.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return DB.query(FAH, "select fxlaid, fglvoucherid from t_fah_evt_tracker where fglvoucherid <> 0 and fxlaid in (" + marks + ")",
                xlaIds.toArray(), rs -> {
                    while (rs.next()) {
                        result.put(rs.getLong(1), rs.getLong(2));
                    }
                    return result;
                });
    }
}
