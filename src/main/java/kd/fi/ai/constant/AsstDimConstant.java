/*
 * Reading dimension types (bd_asstacttype): a dimension whose value type is "1" takes its values
 * from a base data entity, its value source; type "2" takes them from an assistant data group.
 */
package kd.fi.ai.constant;

import kd.bos.dataentity.entity.DynamicObject;

public class AsstDimConstant {
    /** The entity number of a base-data dimension's value source, or null when it has none. */
    public static String getAsstactTypeEntityNumber(DynamicObject asstacttype) {
        DynamicObject source = asstacttype.getDynamicObject("valuesource");
        return source == null ? null : source.getString("id");
    }
}
