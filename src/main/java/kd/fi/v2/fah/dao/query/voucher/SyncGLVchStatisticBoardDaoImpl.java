/*
 * Compares posted GL vouchers (gl_voucher) with the GL vouchers in the accounting hub's wide
 * table (t_fah_uj_main rows of source bill type gl_voucher that are not flagged deleted), per
 * voucher: its org, its booking month and its debit local amount (the sum of its wide-table lines).
 */
package kd.fi.v2.fah.dao.query.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;

public class SyncGLVchStatisticBoardDaoImpl {
    /** One voucher on one side: org, booking month and debit local amount. */
    private static final class Vch {
        long org;
        Date month;
        BigDecimal debit = BigDecimal.ZERO;
    }

    private static Map<Long, Vch> glVouchers() {
        Map<Long, Vch> vouchers = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,org,bookeddate,debitlocal",
                new QFilter[]{new QFilter("ispost", "=", Boolean.TRUE)})) {
            Vch v = new Vch();
            v.org = row.getLong("org");
            v.month = month(row.getDate("bookeddate"));
            v.debit = row.getBigDecimal("debitlocal");
            vouchers.put(row.getLong("id"), v);
        }
        return vouchers;
    }

    private static Map<Long, Vch> fahVouchers() {
        Map<Long, Vch> vouchers = new TreeMap<>();
        try (DataSet ds = DB.queryDataSet(SyncGLVchStatisticBoardDaoImpl.class.getName(), FAHCommonConstant.AI,
                "select fsrc_billid, forgid, fbookeddate, floc_debitamt from t_fah_uj_main"
                        + " where fsrc_billtype = ? and fdeleted_flag_ck = ?", new Object[]{"gl_voucher", "0"})) {
            for (Row row : ds) {
                Vch v = vouchers.computeIfAbsent(row.getLong("fsrc_billid"), id -> new Vch());
                v.org = row.getLong("forgid");
                v.month = month(row.getDate("fbookeddate"));
                v.debit = v.debit.add(row.getBigDecimal("floc_debitamt") == null ? BigDecimal.ZERO : row.getBigDecimal("floc_debitamt"));
            }
        }
        return vouchers;
    }

    private static Date month(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The board's totals; existrequesttask tells whether import requests are still being processed. */
    public static FahSyncGLVchStatisticBoard queryBoard() {
        FahSyncGLVchStatisticBoard board = new FahSyncGLVchStatisticBoard();
        Map<Long, Vch> gl = glVouchers();
        Map<Long, Vch> fah = fahVouchers();
        board.setGlDatAcount(gl.size());
        board.setFahDatAcount(fah.size());
        board.setGlDebitLocAmount(sum(gl));
        board.setFahdebitlocamount(sum(fah));
        board.setGlSubtractFahCount(gl.size() - fah.size());
        board.setGlSubtractFahDebitLocAmount(sum(gl).subtract(sum(fah)));
        board.setExistrequesttask(QueryServiceHelper.exists("fah_extdata_import_log",
                new QFilter[]{new QFilter("status", "=", "0")}));
        return board;
    }

    private static BigDecimal sum(Map<Long, Vch> vouchers) {
        BigDecimal total = BigDecimal.ZERO;
        for (Vch v : vouchers.values()) {
            total = total.add(v.debit);
        }
        return total;
    }

    /**
     * One row per org and month in which the two sides differ in count or amount, by month then
     * org: bookeddateym, org, datacount, debitlocamount, fahdatacount, floc_debitamt,
     * subtractfahcount, subtractfahdebitlocamou.
     */
    public static DataSet getVoucherFahDiscrepancyByOrg() {
        Map<String, Object[]> groups = new TreeMap<>();
        add(groups, glVouchers(), 2, 3);
        add(groups, fahVouchers(), 4, 5);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] g : groups.values()) {
            g[6] = (Long) g[2] - (Long) g[4];
            g[7] = ((BigDecimal) g[3]).subtract((BigDecimal) g[5]);
            if ((Long) g[6] != 0 || ((BigDecimal) g[7]).signum() != 0) {
                rows.add(g);
            }
        }
        return new MemDataSet(Arrays.asList("bookeddateym", "org", "datacount", "debitlocamount", "fahdatacount",
                "floc_debitamt", "subtractfahcount", "subtractfahdebitlocamou"), rows);
    }

    private static void add(Map<String, Object[]> groups, Map<Long, Vch> vouchers, int countAt, int amountAt) {
        for (Vch v : vouchers.values()) {
            String key = String.format("%tF/%020d", v.month, v.org);
            Object[] g = groups.computeIfAbsent(key, k -> new Object[]{v.month, v.org, 0L, BigDecimal.ZERO, 0L,
                    BigDecimal.ZERO, 0L, BigDecimal.ZERO});
            g[countAt] = (Long) g[countAt] + 1;
            g[amountAt] = ((BigDecimal) g[amountAt]).add(v.debit);
        }
    }

    /**
     * The vouchers of the org and month to resubmit: first those posted in GL but missing from the
     * wide table or differing in amount (to insert), then those in the wide table that GL no
     * longer holds as posted (to delete).
     */
    public static List<List<Long>> getNeedSyncVoucherIds(Long orgId, Date bookeddateym) {
        Date month = month(bookeddateym);
        Map<Long, Vch> gl = glVouchers();
        Map<Long, Vch> fah = fahVouchers();
        List<Long> insert = new ArrayList<>();
        List<Long> delete = new ArrayList<>();
        for (Map.Entry<Long, Vch> e : gl.entrySet()) {
            Vch f = fah.get(e.getKey());
            if (e.getValue().org == orgId && e.getValue().month.equals(month)
                    && (f == null || f.debit.compareTo(e.getValue().debit) != 0)) {
                insert.add(e.getKey());
            }
        }
        for (Map.Entry<Long, Vch> e : fah.entrySet()) {
            if (e.getValue().org == orgId && Objects.equals(e.getValue().month, month) && !gl.containsKey(e.getKey())) {
                delete.add(e.getKey());
            }
        }
        return Arrays.asList(insert, delete);
    }
}
