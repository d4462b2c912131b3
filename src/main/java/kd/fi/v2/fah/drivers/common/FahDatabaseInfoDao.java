/*
 * Reads the database systems (数据库体系) of the universal journal store: which are enabled and take
 * part in UJ data sync, and the settings of one of them (database type and route).
 */
package kd.fi.v2.fah.drivers.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahDatabaseInfoDao {
    public static final String ENTITY = "fah_ck_basedatasystem";
    private static final FahDatabaseInfoDao INSTANCE = new FahDatabaseInfoDao();

    public static FahDatabaseInfoDao getInstance() {
        return INSTANCE;
    }

    /** Ids of the enabled systems that sync the universal journal, in id order. */
    public List<Long> getActiveDataBaseSystemIds_for_UJSync() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("ujsync", "=", "1")}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The system's number, name, database type and route, or null when there is none with this id. */
    public DynamicObject getDataBaseSystem(long id) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name,dbtype,dbroute,enable", new QFilter[]{new QFilter("id", "=", id)});
    }
}
