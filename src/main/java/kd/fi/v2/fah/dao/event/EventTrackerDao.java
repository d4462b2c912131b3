/*
 * Reads the event tracker (t_fah_evt_tracker), which links each source bill an event request
 * processed to the event, the subledger entry and the general-ledger voucher made from it.
 */
package kd.fi.v2.fah.dao.event;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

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
}
