/*
 * Reads the preview (interface) vouchers of event requests (t_fah_voucher_if, entries
 * t_fah_voucherentry_if; each entry names the staged subledger record it came from): their
 * source bills, the events behind them, whether general ledger vouchers or final subledger
 * records already exist for them, the preview vouchers of given source bills, and the source
 * bills of a request whose processing failed.
 */
package kd.fi.v2.fah.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.event.EventTrackerDao;

public class FahUnrecordVoucherDao {
    private static final String ALGO_KEY = FahUnrecordVoucherDao.class.getName();

    private FahUnrecordVoucherDao() {
    }

    private static Set<Long> longs(SqlBuilder sql, String column) {
        Set<Long> result = new LinkedHashSet<>();
        try (DataSet rows = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql)) {
            for (Row row : rows) {
                result.add(row.getLong(column));
            }
        }
        return result;
    }

    /** The staged subledger records the vouchers' entries came from. */
    public static Set<Long> queryXlaIdByVoucherId(Collection<Long> ifVchPks) {
        Set<Long> ids = longs(new SqlBuilder().append("select distinct fxlaid from t_fah_voucherentry_if where").appendIn("fid", ifVchPks), "fxlaid");
        ids.remove(0L);
        return ids;
    }

    /** The events behind the vouchers, only those of the request when one is given. */
    public static Set<Long> queryEventByVoucherId(Collection<Long> ifVchPks, Long requestId) {
        SqlBuilder sql = new SqlBuilder().append("select distinct x.feventid from t_fah_voucherentry_if e"
                + " inner join t_fah_subledger_tmp x on x.fid = e.fxlaid where").appendIn("e.fid", ifVchPks);
        if (requestId != null) {
            sql.append("and x.frequestid = ?", requestId);
        }
        return longs(sql, "feventid");
    }

    /** The numbers of the general ledger vouchers already made from the vouchers' subledger records. */
    public static Set<String> existGlVoucher(Collection<Long> ifVchPks) {
        Set<String> numbers = new LinkedHashSet<>(EventTrackerDao.queryGLVchByXlaIds(new java.util.ArrayList<>(queryXlaIdByVoucherId(ifVchPks))).values());
        numbers.remove(null);
        return numbers;
    }

    /** Whether final (formal) subledger records exist for the events behind the vouchers. */
    public static boolean existXlaByVchId(Collection<Long> ifVchPks) {
        Set<Long> events = queryEventByVoucherId(ifVchPks, null);
        return !events.isEmpty() && QueryServiceHelper.exists("fah_subledger", new QFilter("eventid", "in", events).toArray());
    }

    public static Set<Long> querySrcBillIdByIfVoucherId(Collection<Long> ifVchPks) {
        return longs(new SqlBuilder().append("select fsrcbillid from t_fah_voucher_if where").appendIn("fid", ifVchPks), "fsrcbillid");
    }

    /** Per source bill type, the request's preview vouchers of the given bills. */
    public static Map<String, Set<Long>> queryIfVoucherBySrcBillId(Long requestId, Map<String, Set<Long>> billIds) {
        Map<String, Set<Long>> result = new HashMap<>(billIds.size());
        for (Map.Entry<String, Set<Long>> e : billIds.entrySet()) {
            result.put(e.getKey(), longs(new SqlBuilder().append("select fid from t_fah_voucher_if where frequestid = ? and fsrcbilltype = ? and",
                    requestId, e.getKey()).appendIn("fsrcbillid", e.getValue()), "fid"));
        }
        return result;
    }

    /** Per source bill type, those of the given bills whose request bill record holds an error. */
    public static Map<String, Set<Long>> queryFailBills(Long requestId, Map<String, Set<Long>> billIds) {
        Map<String, Set<Long>> result = new HashMap<>(billIds.size());
        for (Map.Entry<String, Set<Long>> e : billIds.entrySet()) {
            Set<Long> failed = longs(new SqlBuilder().append("select fbillid from t_fah_request_bill where frequestid = ? and fbilltype = ?"
                    + " and fmsg_code is not null and fmsg_code <> '' and", requestId, e.getKey()).appendIn("fbillid", e.getValue()), "fbillid");
            failed.removeIf(Objects::isNull);
            if (!failed.isEmpty()) {
                result.put(e.getKey(), failed);
            }
        }
        return result;
    }
}
