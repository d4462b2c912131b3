/*
 * A cache shared by every request of the application, one per module: text values by key, so a
 * background task and the page that polls it see the same entries.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
