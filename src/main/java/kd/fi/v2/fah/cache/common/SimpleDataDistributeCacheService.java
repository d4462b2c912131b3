/* A distributed cache of text values shared by the accounting hub's services and background tasks; getAndRemove hands a value left for one request over once. */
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

    /**
     * Takes the JSON value a task left for a request under key + "_" + requestId out of the cache;
     * a missing value reads as an empty collection for collection types, else null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAndRemove(String key, Long requestId, Class<T> type) {
        String cacheKey = key + "_" + requestId;
        String value = get(cacheKey);
        if (value == null) {
            return java.util.Collection.class.isAssignableFrom(type) ? (T) new java.util.ArrayList<>() : null;
        }
        remove(cacheKey);
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(value, type);
    }
}
