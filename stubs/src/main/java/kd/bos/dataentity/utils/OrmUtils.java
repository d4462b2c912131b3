/* Stand-in for the host platform: the entity type of a Java class. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.clr.ClrEntityType;

public class OrmUtils {
    private OrmUtils() {
    }

    public static ClrEntityType getDataEntityType(Class<?> type) {
        return new ClrEntityType(type);
    }
}
