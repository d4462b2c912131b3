/*
 * Reads the voucher tracker (t_ai_daptracker), which links each source bill of a bill type to the
 * vouchers built from it: the vouchers of given bills, and which of given bills have any.
 */
package kd.fi.v2.fah.dao;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class FahAiTrackerDao {
    private static final DBRoute FI = DBRoute.of("fi");

    private FahAiTrackerDao() {
    }

    /** For each of the bills that has vouchers, the ids of those vouchers; bills without vouchers are absent. */
    public static Map<Long, Set<Long>> getBillIdAndVoucherIdsByTracker(String billType, Collection<Long> billIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourcebillid, fvoucherid from t_ai_daptracker where fbilltype = ? and", billType);
        sql.appendIn("fsourcebillid", billIds.toArray());
        sql.append("order by fsourcebillid, fvoucherid");
        try (DataSet ds = DB.queryDataSet(FahAiTrackerDao.class.getName(), FI, sql)) {
            for (Row row : ds) {
                result.computeIfAbsent(row.getLong("fsourcebillid"), k -> new java.util.LinkedHashSet<>()).add(row.getLong("fvoucherid"));
            }
        }
        return result;
    }

    /** The bills among billIds that the accounting hub already tracks (events built from them, t_fah_evt_tracker). */
    public static Set<Long> queryFahTrackerBillIds(String billType, Set<Long> billIds) {
        Set<Long> tracked = new HashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return tracked;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fsrcbillid from t_fah_evt_tracker where fsrcbilltype = ? and", billType);
        sql.appendIn("fsrcbillid", billIds.toArray());
        try (DataSet ds = DB.queryDataSet(FahAiTrackerDao.class.getName(), DBRoute.of("fah"), sql)) {
            for (Row row : ds) {
                tracked.add(row.getLong("fsrcbillid"));
            }
        }
        return tracked;
    }

    /** The bills among billIds that have at least one voucher. */
    public static Set<Long> checkHasBuildVoucher(String billType, Collection<Long> billIds) {
        return new HashSet<>(getBillIdAndVoucherIdsByTracker(billType, billIds).keySet());
    }
}
