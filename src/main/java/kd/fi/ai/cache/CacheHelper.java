/* Hands out the finance distributed caches by module, each in a region of its own. */
package kd.fi.ai.cache;

import kd.bos.cache.CacheFactory;

public class CacheHelper {
    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-ai-" + module.name()));
    }
}
