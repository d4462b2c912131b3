/* Stand-in for the host platform: the licence service. The stand-in holds no licence: every check answers "no licence". */
package kd.bos.license;

public class LicenseServiceHelper {
    /** Whether the tenant holds a licence for the given application group; always false here. */
    public static boolean hasLicense(String appGroup) {
        return false;
    }
}
