/*
 * What the accounting hub knows of one database system of the universal journal: its id, store
 * type and database route.
 */
package kd.fi.v2.fah.drivers.common;

import kd.fi.v2.fah.drivers.connection.DatabaseTypeEnum;

public class FahDatabaseCacheInfo {
    private final long databaseSystemId;
    private final DatabaseTypeEnum dbType;
    private final String dbRoute;

    public FahDatabaseCacheInfo(long databaseSystemId, DatabaseTypeEnum dbType, String dbRoute) {
        this.databaseSystemId = databaseSystemId;
        this.dbType = dbType;
        this.dbRoute = dbRoute;
    }

    public long getDatabaseSystemId() {
        return databaseSystemId;
    }

    public DatabaseTypeEnum getDbType() {
        return dbType;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
