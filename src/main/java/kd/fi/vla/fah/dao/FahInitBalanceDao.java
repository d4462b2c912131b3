/*
 * Reads and writes the initial balances of account books. Imported rows wait in
 * t_fah_uj_initbalance (status 0) with their dimension values in t_fah_uj_initbal_dim; ending the
 * initialisation writes them into the universal journal as opening rows (status 1), reversing it
 * removes them again. A book's state follows its initialisation log: it has ended initialisation
 * when its last finished task ended it, and a task still pending blocks new ones.
 */
package kd.fi.vla.fah.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;

public class FahInitBalanceDao {
    private static final String ALGO = FahInitBalanceDao.class.getName();

    private FahInitBalanceDao() {
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** Whether the book's last finished initialisation task (status 1) ended the initialisation (type 0). */
    public static Boolean hasEndInit(Long orgId, Long bookTypeId) {
        String lastType = null;
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.AI, "select ftype from t_fah_uj_initbal_log where forg = ? and fbooktype = ?"
                + " and fstatus = '1' order by fcreatedate, fid", new Object[]{orgId, bookTypeId})) {
            for (Row r : ds) {
                lastType = r.getString("ftype");
            }
        }
        return "0".equals(lastType);
    }

    /** Whether an initialisation or reversal task of the book is still pending (status 0). */
    public static boolean checkInitTaskNotEnd(Long orgId, Long bookTypeId) {
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.AI, "select fid from t_fah_uj_initbal_log where forg = ? and fbooktype = ?"
                + " and fstatus = '0'", new Object[]{orgId, bookTypeId})) {
            return !ds.isEmpty();
        }
    }

    private static void collect(String sql, Object[] params, Set<Long> ids) {
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.AI, sql, params)) {
            for (Row r : ds) {
                ids.add(r.getLong("fid"));
            }
        }
    }

    /**
     * The book's imported rows not yet written to the journal, and among them those carrying
     * account dimensions (flex) and business dimensions (biz).
     */
    public static void queryInitAcctBookData(Long orgId, Long bookTypeId, Set<Long> mainIds, Set<Long> flexIds, Set<Long> bizIds,
                                             AbstractDimVlaDataQueryDaoService daoService) {
        Object[] params = {orgId, bookTypeId};
        collect("select fid from t_fah_uj_initbalance where forgid = ? and fbooktypeid = ? and fstatus = '0'", params, mainIds);
        String dims = "select distinct b.fid from t_fah_uj_initbalance b inner join t_fah_uj_initbal_dim d on d.fid = b.fid"
                + " inner join t_fah_ck_fulldimdata f on f.fid = d.fdimid where b.forgid = ? and b.fbooktypeid = ? and b.fstatus = '0'"
                + " and f.fdimgroup = ";
        collect(dims + "'flex'", params, flexIds);
        collect(dims + "'biz'", params, bizIds);
    }

    /**
     * Writes the rows into the universal journal as opening rows, with the values of their account
     * (flex) and business dimensions, and marks them written.
     */
    public static void initTableToProductionTable(Set<Long> mainIds, Set<Long> flexIds, Set<Long> bizIds,
                                                  AbstractDimVlaDataQueryDaoService daoService) {
        List<Long> ids = new ArrayList<>(mainIds);
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.AI, "select fid, forgid, fbooktypeid, faccountid, fdebit, fcredit"
                + " from t_fah_uj_initbalance where fid in (" + marks(ids.size()) + ") order by fid", ids.toArray())) {
            for (Row r : ds) {
                Long id = r.getLong("fid");
                List<String> cols = new ArrayList<>(java.util.Arrays.asList("fid", "fentryid", "finitbalid", "forgid", "fbooktypeid", "faccountid",
                        "fdebitlocal", "fcreditlocal", "fdeleted_flag_ck", "fsrceventid"));
                long entryId = DB.genLongId("t_fah_uj_main");
                List<Object> vals = new ArrayList<>(java.util.Arrays.asList(entryId, entryId, id, r.getLong("forgid"),
                        r.getLong("fbooktypeid"), r.getLong("faccountid"), nz(r.getBigDecimal("fdebit")), nz(r.getBigDecimal("fcredit")), "0", 0L));
                try (DataSet dims = DB.queryDataSet(ALGO, FAHCommonConstant.AI, "select f.fujcolumn, f.fdimgroup, d.fvalueid from t_fah_uj_initbal_dim d"
                        + " inner join t_fah_ck_fulldimdata f on f.fid = d.fdimid where d.fid = ?", new Object[]{id})) {
                    for (Row d : dims) {
                        Set<Long> group = "biz".equals(d.getString("fdimgroup")) ? bizIds : flexIds;
                        if (group.contains(id)) {
                            cols.add(d.getString("fujcolumn"));
                            vals.add(d.getLong("fvalueid"));
                        }
                    }
                }
                daoService.execute("insert into t_fah_uj_main (" + String.join(",", cols) + ") values (" + marks(cols.size()) + ")", vals.toArray());
            }
        }
        DB.execute(FAHCommonConstant.AI, "update t_fah_uj_initbalance set fstatus = '1' where fid in (" + marks(ids.size()) + ")", ids.toArray());
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** The book's imported rows that are in the journal. */
    public static void queryReBackInitAcctBookData(Long orgId, Long bookTypeId, Set<Long> mainIds) {
        collect("select fid from t_fah_uj_initbalance where forgid = ? and fbooktypeid = ? and fstatus = '1'", new Object[]{orgId, bookTypeId}, mainIds);
    }

    /** Removes the rows' opening rows from the journal and marks them waiting again. */
    public static void rebackInitProductionTable(Set<Long> mainIds) {
        List<Long> ids = new ArrayList<>(mainIds);
        FahDimVlaDataQueryDaoServiceFactory.getDaoService().execute("delete from t_fah_uj_main where finitbalid in (" + marks(ids.size()) + ")",
                ids.toArray());
        DB.execute(FAHCommonConstant.AI, "update t_fah_uj_initbalance set fstatus = '0' where fid in (" + marks(ids.size()) + ")", ids.toArray());
    }
}
