/* Stand-in for the host platform: raw SQL on a database route of the accounting hub; like DB, it reads and writes the run's store. */
package kd.bos.db;

import kd.bos.algo.DataSet;

public class FahDB {
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }

    /** Runs the function in a transaction, which is rolled back when the function throws. */
    public static <T> T do_tx_func(java.util.function.Function<kd.bos.db.tx.TXHandle, T> func) {
        try (kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.required()) {
            try {
                return func.apply(tx);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
