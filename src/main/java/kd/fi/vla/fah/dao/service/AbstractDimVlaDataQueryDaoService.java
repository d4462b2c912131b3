/*
 * Reads and writes the universal journal and ledger tables in one database system's store, over
 * the system's database route. Subclasses fit report SQL to the store's grammar and give the DDL
 * that adds a dimension column.
 */
package kd.fi.vla.fah.dao.service;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FahDB;

public abstract class AbstractDimVlaDataQueryDaoService {
    private final long databaseSystemId;
    private final DBRoute dbRoute;

    protected AbstractDimVlaDataQueryDaoService(long databaseSystemId, DBRoute dbRoute) {
        this.databaseSystemId = databaseSystemId;
        this.dbRoute = dbRoute;
    }

    public long getDatabaseSystemId() {
        return databaseSystemId;
    }

    public DBRoute getDBRoute() {
        return dbRoute;
    }

    public DataSet queryDataSet(String algoKey, String sql) {
        return queryDataSet(algoKey, sql, null);
    }

    public DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return FahDB.queryDataSet(algoKey, dbRoute, sql, params);
    }

    public void execute(String sql, Object[] params) {
        FahDB.execute(dbRoute, sql, params);
    }

    public void executeSql(String sql) {
        executeSql(sql, null);
    }

    public void executeSql(String sql, Object[] params) {
        execute(sql, params);
    }

    public boolean existsTable(String table) {
        return DB.exitsTable(dbRoute, table);
    }

    /** The column names of a table, lower case. */
    public String[] getColumns(String table) {
        try (DataSet ds = queryDataSet(getClass().getName(), "select * from " + table + " where 1 = 0")) {
            return ds.getRowMeta().getFieldNames();
        }
    }

    /** The report SQL rewritten where the store's grammar differs. */
    public abstract String reportCorrectSqlGrammatical(String sql);

    /** The DDL that adds a column for a dimension's ids to a table. */
    public abstract String addDimColumnSql(String table, String column);
}
