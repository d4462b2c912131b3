/*
 * System parameters of voucher building: key-value rows in t_ai_sysparam. get returns the stored
 * value of a key, or the given default when the key has no row or an empty value.
 */
package kd.fi.ai.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SysParamConfig {
    public static String get(String key, String defaultValue) {
        String value = DB.query(DBRoute.of("ai"), "select fvalue from t_ai_sysparam where fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getString(1) : null);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
