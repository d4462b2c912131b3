/* Stand-in for the host platform: parts of cache keys; the account (data centre) id comes from the run's settings ("accountId", default "stand-in"). */
package kd.bos.entity.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return System.getProperty("accountId", "stand-in");
    }
}
