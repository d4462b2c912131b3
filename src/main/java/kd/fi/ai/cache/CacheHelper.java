/*
 * Hands out the finance caches: one shared distributed cache per module.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
