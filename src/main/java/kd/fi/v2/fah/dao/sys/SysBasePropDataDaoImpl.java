/*
 * Queries base data records. Base data here is shared by all orgs, so the use org does not
 * narrow the result.
 */
package kd.fi.v2.fah.dao.sys;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysBasePropDataDaoImpl {

    public static DynamicObjectCollection queryBaseData(String entityNumber, Long useOrgId, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters);
    }
}
