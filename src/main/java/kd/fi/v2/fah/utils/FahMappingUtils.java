/*
 * Helpers for the accounting hub's mapping and setup entities.
 */
package kd.fi.v2.fah.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahMappingUtils {
    /** Whether another record of the entity, one whose id differs from the given id, has this number. */
    public static boolean isNumberRepeat(String entity, String number, Object id) {
        QFilter filter = new QFilter("number", "=", number);
        if (id != null) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(entity, filter.toArray());
    }
}
