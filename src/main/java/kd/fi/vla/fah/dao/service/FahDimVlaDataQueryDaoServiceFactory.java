/*
 * Hands out the universal journal DAO of a database system: the ClickHouse DAO for a "ck" system,
 * the JDBC DAO otherwise, over the system's route. Without a system id it uses the default scheme,
 * or the first system that syncs the universal journal when no default is set.
 */
package kd.fi.vla.fah.dao.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.drivers.common.FahDatabaseDDLHelper;
import kd.fi.v2.fah.drivers.common.FahDatabaseInfoDao;
import kd.fi.v2.fah.utils.StringUtils;

public class FahDimVlaDataQueryDaoServiceFactory {
    private FahDimVlaDataQueryDaoServiceFactory() {
    }

    public static AbstractDimVlaDataQueryDaoService getDaoService() {
        long schemeId = FAHCommonConstant.getDefault_Universal_Journal_SchemeId();
        if (FahDatabaseInfoDao.getInstance().getDataBaseSystem(schemeId) == null) {
            List<Long> active = FahDatabaseInfoDao.getInstance().getActiveDataBaseSystemIds_for_UJSync();
            if (active.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("不存在启用的数据库体系。", "FahDimVlaDataQueryDaoServiceFactory_0", "fi-ai-business"));
            }
            schemeId = active.get(0);
        }
        return getDaoService(schemeId);
    }

    public static AbstractDimVlaDataQueryDaoService getDaoService(long databaseSystemId) {
        DynamicObject system = FahDatabaseInfoDao.getInstance().getDataBaseSystem(databaseSystemId);
        if (system == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据库体系%1$s不存在。", "FahDimVlaDataQueryDaoServiceFactory_1", "fi-ai-business"), databaseSystemId));
        }
        String routeKey = system.getString("dbroute");
        DBRoute route = DBRoute.of(StringUtils.isBlank(routeKey) ? "fah_ck" : routeKey);
        return new FahDatabaseDDLHelper(system.getString("dbtype")).isClickHouse()
                ? new FahCKDimVlaDataQueryDaoService(databaseSystemId, route)
                : new FahJdbcDimVlaDataQueryDaoService(databaseSystemId, route);
    }
}
