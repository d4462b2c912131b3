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

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
