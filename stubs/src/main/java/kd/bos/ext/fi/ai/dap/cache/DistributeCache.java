/* Stand-in for the host platform: a text-valued distributed cache of one region, shared by every thread of the run. */
package kd.bos.ext.fi.ai.dap.cache;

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
