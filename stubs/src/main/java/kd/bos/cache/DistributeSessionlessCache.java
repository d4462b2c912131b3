/* Stand-in for the host platform: a distributed cache region, held in the run's memory. */
package kd.bos.cache;

import java.util.Map;

import kd.bos.host.Host;

public class DistributeSessionlessCache {
    private final Map<String, Object> values;

    DistributeSessionlessCache(String region) {
        this.values = Host.cache("distribute:" + region);
    }

    public String get(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
