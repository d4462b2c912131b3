/* A finance distributed cache of text values, one per cache module. */
package kd.fi.ai.cache;

import kd.bos.cache.DistributeSessionlessCache;

public class DistributeCache {
    private final DistributeSessionlessCache cache;

    DistributeCache(DistributeSessionlessCache cache) {
        this.cache = cache;
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
