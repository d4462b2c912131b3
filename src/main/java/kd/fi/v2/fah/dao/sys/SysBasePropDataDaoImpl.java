/*
 * Reads base data as an organisation sees it: the given filters plus the base data control filter
 * of the entity for that organisation.
 */
package kd.fi.v2.fah.dao.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SysBasePropDataDaoImpl {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, withOrg(entity, orgId, filters));
    }

    public static DynamicObject[] queryBaseDataObjects(String entity, Long orgId, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, withOrg(entity, orgId, filters));
    }

    private static QFilter[] withOrg(String entity, Long orgId, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<>() : Arrays.asList(filters));
        all.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        return all.toArray(new QFilter[0]);
    }

    /** The filter of base data of the entity that the org may use; null when the entity has no control. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    /** The filter of assistant data of the group that the org may use. */
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        QFilter groupFilter = new QFilter("group", "=", groupId);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", orgId);
        return orgFilter == null ? groupFilter : orgFilter.and(groupFilter);
    }
}
