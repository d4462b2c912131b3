/* Stand-in for the host platform: tenant system properties, taken from the run's settings. */
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
