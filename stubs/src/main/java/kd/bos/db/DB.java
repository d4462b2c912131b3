/* Stand-in for the host platform: raw SQL on the run's store, and id generation. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.host.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs one statement, or several separated by ';' when no parameters are given. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        if (params == null || params.length == 0) {
            synchronized (Store.class) {
                try (Statement st = Store.connection().createStatement()) {
                    for (String one : sql.split(";")) {
                        if (!one.trim().isEmpty()) {
                            st.execute(one);
                        }
                    }
                    return true;
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
                }
            }
        }
        Store.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Store.execute(sql.getSql(), sql.getParams());
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Store.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.execute(sql, params.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Store.class) {
            try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, Store.toDb(params[i]));
                    }
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = Store.query(sql, params);
        List<String> names = new ArrayList<>();
        List<Object[]> values = new ArrayList<>();
        if (!rows.isEmpty()) {
            names.addAll(rows.get(0).keySet());
        } else {
            names.addAll(columnNames(sql, params));
        }
        for (Map<String, Object> row : rows) {
            values.add(row.values().toArray());
        }
        return new MemDataSet(names, values);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    private static List<String> columnNames(String sql, Object[] params) {
        return query(null, sql, params, rs -> {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            }
            return names;
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !Store.query("select table_name from information_schema.tables where lower(table_name) = ?",
                table.toLowerCase()).isEmpty();
    }

    /**
     * This stub always answers MSSQLServer and ignores the route, while the platform reports the
     * type of the database behind the given route, so code that branches on the database type here
     * only ever takes the SQL Server branch.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.MSSQLServer;
    }

    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
