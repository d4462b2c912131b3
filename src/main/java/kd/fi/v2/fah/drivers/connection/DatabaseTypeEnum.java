/*
 * The kinds of store a database system of the universal journal runs on, by the code kept in the
 * system's dbtype field ("ck" ClickHouse; "jdbc" any relational store reached over the platform's
 * own routes).
 */
package kd.fi.v2.fah.drivers.connection;

public enum DatabaseTypeEnum {
    ClickHouse("ck"),
    Jdbc("jdbc");

    private final String code;

    DatabaseTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type with this code, ignoring case; any other code is a relational (jdbc) store. */
    public static DatabaseTypeEnum fromCode(String code) {
        return ClickHouse.code.equalsIgnoreCase(code) ? ClickHouse : Jdbc;
    }
}
