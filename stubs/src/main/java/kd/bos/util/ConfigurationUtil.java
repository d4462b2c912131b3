/* Stand-in for the host platform: configuration values; a run's "settings" are set as system properties. */
package kd.bos.util;

public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }
}
