/* Stand-in for the host platform: the kinds of database; the run's store is H2 in SQL Server mode. */
package kd.bos.db;

public enum DBType {
    MySQL, Oracle, MSSQLServer, PostgreSQL, DM, GS100, KingBase
}
