/*
 * Hands out the dialect helper of a database system's store, chosen by the system's database type
 * (an unknown system gets the plain helper), and lists the systems that sync the universal journal.
 */
package kd.fi.v2.fah.drivers.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DatabaseDDLHelperFactory {
    private DatabaseDDLHelperFactory() {
    }

    public static FahDatabaseDDLHelper getDatabaseDDLHelper(long databaseSystemId) {
        DynamicObject system = FahDatabaseInfoDao.getInstance().getDataBaseSystem(databaseSystemId);
        return new FahDatabaseDDLHelper(system == null ? null : system.getString("dbtype"));
    }

    /** The store type and route of a database system; fails for an unknown system. */
    public static FahDatabaseCacheInfo getDatabaseCacheInfo(long databaseSystemId) {
        DynamicObject system = FahDatabaseInfoDao.getInstance().getDataBaseSystem(databaseSystemId);
        if (system == null) {
            throw new IllegalArgumentException("no database system " + databaseSystemId);
        }
        return new FahDatabaseCacheInfo(databaseSystemId,
                kd.fi.v2.fah.drivers.connection.DatabaseTypeEnum.fromCode(system.getString("dbtype")), system.getString("dbroute"));
    }

    public static String getKSQLDialectPrefix(long databaseSystemId) {
        return getDatabaseDDLHelper(databaseSystemId).getKSQLDialectPrefix();
    }

    public static List<Long> getActive_UJ_DatabaseSystem_IdList() {
        return FahDatabaseInfoDao.getInstance().getActiveDataBaseSystemIds_for_UJSync();
    }
}
