/*
 * Stand-in for the host platform: bill and application parameters. Saved application parameters
 * are kept for the run; the others come from the run's settings: "billparam.<formId>.<key>" and
 * "appparam.<appId>.<key>" (application-wide, org 0) or "appparam.<appId>.<orgId>.<key>" (one
 * org, which wins). "true" and "false" read as booleans.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadBillParameterObjectFromCache(String formId) {
        Map<String, Object> params = new HashMap<>();
        String prefix = "billparam." + formId + ".";
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                params.put(name.substring(prefix.length()), value(System.getProperty(name)));
            }
        }
        return params;
    }

    /** An org's parameter, else the application-wide one (org 0): saved values first, then settings. */
    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        for (long org : new long[]{orgId, 0L}) {
            Object saved = Host.cache("appparam").get(appId + "." + org + "." + key);
            if (saved != null) {
                return saved;
            }
            String v = System.getProperty(org == 0L ? "appparam." + appId + "." + key : "appparam." + appId + "." + org + "." + key);
            if (v != null) {
                return value(v);
            }
        }
        return null;
    }

    public static void saveAppParameter(String appId, long orgId, String key, Object value) {
        Host.cache("appparam").put(appId + "." + orgId + "." + key, value);
    }

    private static Object value(String v) {
        return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) ? (Object) Boolean.valueOf(v) : v;
    }
}
