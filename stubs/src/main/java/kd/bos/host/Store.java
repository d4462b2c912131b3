/*
 * Stand-in for the host platform: the one embedded H2 database of a run, in memory. Tables come
 * from the entities' metadata (header, entry and sub-entry tables) and from schema/*.sql; every
 * ORM helper and raw SQL call reads and writes it. It can snapshot all tables and print the rows
 * that changed since.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public final class Store {
    private static final AtomicInteger RUNS = new AtomicInteger();
    private static final AtomicLong IDS = new AtomicLong();
    private static Connection connection;
    private static Map<String, Map<String, String>> snapshot = new TreeMap<>();

    private Store() {
    }

    /** Opens a fresh, empty database for a run and creates every table. */
    public static synchronized void open() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:run" + RUNS.incrementAndGet()
                    + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
            IDS.set(100000);
            for (String number : Metadata.allNumbers()) {
                if (Metadata.raw(number).getString("table") != null) {
                    createTables(Metadata.entityType(number));
                }
            }
            runSchemaFiles();
            snapshot = new TreeMap<>();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            open();
        }
        return connection;
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static void createTables(EntityType type) throws SQLException {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(type.getAlias()).append(" (");
        boolean first = true;
        if (type.getParent() != null) {
            sql.append(type.getParent() instanceof MainEntityType ? "fid" : "fentryid").append(" bigint");
            first = false;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item.getAlias() != null) {
                    createTables(item);
                }
                continue;
            }
            sql.append(first ? "" : ", ").append(p.getAlias()).append(' ').append(columnType(p));
            if (p == type.getPrimaryKey()) {
                sql.append(" primary key");
            }
            first = false;
        }
        try (Statement st = connection.createStatement()) {
            st.execute(sql.append(')').toString());
        }
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp && Metadata.textPk(((BasedataProp) p).getBaseEntityId())) {
            return "varchar";
        }
        if (p instanceof LongProp || p instanceof BasedataProp) {
            return "bigint";
        }
        if (p instanceof IntegerProp) {
            return "int";
        }
        if (p instanceof DecimalProp) {
            return "decimal(38,10)";
        }
        if (p instanceof DateTimeProp) {
            return "timestamp";
        }
        if (p instanceof BooleanProp) {
            return "char(1)";
        }
        return "varchar";
    }

    private static void runSchemaFiles() throws IOException, SQLException {
        Enumeration<URL> urls = Store.class.getClassLoader().getResources("schema");
        TreeSet<String> files = new TreeSet<>();
        while (urls.hasMoreElements()) {
            for (String name : Metadata.list(urls.nextElement(), "schema/")) {
                if (name.endsWith(".sql")) {
                    files.add(name);
                }
            }
        }
        for (String name : files) {
            try (InputStream in = Store.class.getClassLoader().getResourceAsStream("schema/" + name);
                 Statement st = connection.createStatement()) {
                for (String stmt : new String(Metadata.readAll(in), StandardCharsets.UTF_8).split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
            }
        }
    }

    /** Runs one statement with positional parameters; returns the update count. */
    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs a query; each row is a map from lower-case column label to value. */
    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rows(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    v = rs.getString(i);
                }
                row.put(md.getColumnLabel(i).toLowerCase(), v);
            }
            rows.add(row);
        }
        return rows;
    }

    static void bind(PreparedStatement ps, Object... params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDb(params[i]));
        }
    }

    /** The form in which a value is written to a column. */
    public static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** Remembers every row of every table, to print the changes later. */
    public static synchronized void takeSnapshot() {
        snapshot = dump();
    }

    private static Map<String, Map<String, String>> dump() {
        Map<String, Map<String, String>> all = new TreeMap<>();
        for (Map<String, Object> t : query("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            String table = t.get("table_name").toString().toLowerCase();
            Map<String, String> rows = new TreeMap<>();
            int n = 0;
            for (Map<String, Object> row : query("select * from " + table)) {
                Object key = row.values().iterator().next();
                rows.put(rows.containsKey(String.valueOf(key)) ? key + "#" + (n++) : String.valueOf(key), row.toString());
            }
            all.put(table, rows);
        }
        return all;
    }

    /** The rows added (+), removed (-) and changed (~) since the snapshot, one per line. */
    public static synchronized List<String> changes() {
        List<String> lines = new ArrayList<>();
        Map<String, Map<String, String>> now = dump();
        for (Map.Entry<String, Map<String, String>> t : now.entrySet()) {
            Map<String, String> before = snapshot.getOrDefault(t.getKey(), new TreeMap<>());
            for (Map.Entry<String, String> r : t.getValue().entrySet()) {
                String old = before.get(r.getKey());
                if (old == null) {
                    lines.add("+ " + t.getKey() + " " + r.getValue());
                } else if (!old.equals(r.getValue())) {
                    lines.add("~ " + t.getKey() + " " + r.getValue());
                }
            }
            for (Map.Entry<String, String> r : before.entrySet()) {
                if (!t.getValue().containsKey(r.getKey())) {
                    lines.add("- " + t.getKey() + " " + r.getValue());
                }
            }
        }
        return lines;
    }

    static String tableOf(DynamicObjectType type) {
        if (type.getAlias() == null) {
            throw new IllegalStateException("entity " + type.getName() + " has no table in its metadata");
        }
        return type.getAlias();
    }
}
