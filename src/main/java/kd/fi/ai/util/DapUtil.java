/* Helpers of the accounting integration's data (DAP) pages. */
package kd.fi.ai.util;

public class DapUtil {
    /** True for a non-empty run of digits, optionally signed. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[-+]?\\d+");
    }
}
