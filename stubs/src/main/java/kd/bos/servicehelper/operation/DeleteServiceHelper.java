/* Stand-in for the host platform: deletes entity objects, with their entries, from the run's store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(Orm.type(entity), QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.delete((MainEntityType) type, Arrays.asList(pks));
    }
}
