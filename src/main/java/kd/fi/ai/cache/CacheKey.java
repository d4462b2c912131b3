/*
 * Keys of the page cache entries kept per row or per item: the prefix followed by the index.
 */
package kd.fi.ai.cache;

public class CacheKey {
    public static String getKey(String prefix, int index) {
        return prefix + "_" + index;
    }
}
