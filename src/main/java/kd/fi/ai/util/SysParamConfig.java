/*
 * System parameters of voucher building: key-value rows in t_ai_sysparam. get returns the stored
 * value of a key, or the given default when the key has no row or an empty value. Values read are
 * kept in the distributed cache until removeCache drops them after a change.
 */
package kd.fi.ai.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SysParamConfig {
    private static final String REGION = "fi-ai-sysparam";

    /** The stored value of a key, or null. */
    public static String get(String key) {
        return get(key, null);
    }

    public static String get(String key, String defaultValue) {
        kd.bos.cache.DistributeSessionlessCache cache = kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        String cached = cache.get(key);
        if (cached != null) {
            return cached.isEmpty() ? defaultValue : cached;
        }
        String value = DB.query(DBRoute.of("ai"), "select fvalue from t_ai_sysparam where fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getString(1) : null);
        cache.put(key, value == null ? "" : value.trim());
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /** Forgets the cached value of a key, so the next get reads the stored one. */
    public static void removeCache(String key) {
        kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).remove(key);
    }
}
