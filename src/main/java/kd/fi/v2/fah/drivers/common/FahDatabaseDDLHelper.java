/*
 * The SQL dialect details of one database system's store: ClickHouse ("ck") needs a join setting
 * after selects that join, and its statements carry the dialect prefix so they are sent untranslated;
 * other stores need neither.
 */
package kd.fi.v2.fah.drivers.common;

public class FahDatabaseDDLHelper {
    public static final String CLICKHOUSE = "ck";
    private final String dbType;

    public FahDatabaseDDLHelper(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }

    public boolean isClickHouse() {
        return CLICKHOUSE.equalsIgnoreCase(dbType);
    }

    public String getSelect_Join_Hint() {
        return isClickHouse() ? "SETTINGS join_use_nulls = 1" : "";
    }

    public String getKSQLDialectPrefix() {
        return isClickHouse() ? "/*dialect*/" : "";
    }
}
