/* Stand-in for the host platform: new ids from the run's store. */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    /** A new id in text form. */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
