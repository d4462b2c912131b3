/*
 * Copies the extra field values a built voucher carries onto the voucher bill: each key that is a
 * field of the bill gets its value (a base data field by id); keys the bill does not have are
 * left out.
 */
package kd.fi.ai.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class SetExpandFieldValueUtil {
    private SetExpandFieldValueUtil() {
    }

    public static void setExpandFieldValue(DynamicObject bill, Map<String, Object> values, long orgId) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = bill.getDataEntityType().getProperties().get(e.getKey());
            if (p instanceof BasedataProp) {
                bill.set(e.getKey() + "_id", e.getValue());
            } else if (p != null) {
                bill.set(e.getKey(), e.getValue());
            }
        }
    }
}
