/* A distributed cache of text values shared by the accounting hub's services and background tasks. */
package kd.fi.v2.fah.cache.common;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class SimpleDataDistributeCacheService {
    private static final SimpleDataDistributeCacheService INSTANCE = new SimpleDataDistributeCacheService();

    public static SimpleDataDistributeCacheService getInstance() {
        return INSTANCE;
    }

    private DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fah-simple-data");
    }

    public String get(String key) {
        return cache().get(key);
    }

    public void put(String key, String value) {
        cache().put(key, value);
    }

    public void remove(String key) {
        cache().remove(key);
    }
}
