/*
 * Hands out the dynamic query service of a ledger model: queries go to the universal journal DAO
 * of the database system (scheme) the model's data lives in.
 */
package kd.fi.vla.fah;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.serviceinterface.IFahDynQueryService;

public class FahDynQueryServiceFactory {
    private FahDynQueryServiceFactory() {
    }

    public static IFahDynQueryService getFahDynQueryServiceFromVlaModel(Long vlaModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("fah_vla_model", "id,schemeid", new QFilter[]{new QFilter("id", "=", vlaModelId)});
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("配置的分户账模型已不存在，可能被删除。", "FahDynQueryServiceFactory_0", "fi-ai-business"));
        }
        AbstractDimVlaDataQueryDaoService dao = FahDimVlaDataQueryDaoServiceFactory.getDaoService(model.getLong("schemeid"));
        return (sql, params) -> dao.queryDataSet(FahDynQueryServiceFactory.class.getName(), sql, params);
    }
}
