/* Stand-in for the host platform: values kept for the current request (thread) only. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        return (T) VALUES.get().computeIfAbsent(key, k -> loader.get());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** Forgets every value: the host does so when a new request begins. */
    public static void clear() {
        VALUES.get().clear();
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
