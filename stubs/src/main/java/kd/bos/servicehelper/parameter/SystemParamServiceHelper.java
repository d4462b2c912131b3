/*
 * Stand-in for the host platform: bill and application parameters. Saved application parameters
 * are kept for the run; the others come from the run's settings: "billparam.<formId>.<key>" and
 * "appparam.<appId>.<key>" (or, for one org, "appparam.<appId>.<orgId>.<key>"). "true" and
 * "false" read as booleans.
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

    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        Object saved = Host.cache("appparam").get(appId + "." + orgId + "." + key);
        if (saved != null) {
            return saved;
        }
        String v = System.getProperty("appparam." + appId + "." + orgId + "." + key, System.getProperty("appparam." + appId + "." + key));
        return v == null ? null : value(v);
    }

    public static void saveAppParameter(String appId, long orgId, String key, Object value) {
        Host.cache("appparam").put(appId + "." + orgId + "." + key, value);
    }

    private static Object value(String v) {
        return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) ? (Object) Boolean.valueOf(v) : v;
    }
}
