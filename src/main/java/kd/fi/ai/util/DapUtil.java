/*
 * Small helpers of voucher building (DAP): tells whether a text is a whole number, such as a
 * record id kept as a page cache key.
 */
package kd.fi.ai.util;

public class DapUtil {
    private DapUtil() {
    }

    /** True for a text made only of digits, optionally after a minus sign ("12", "-3"); false for null or "". */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }
}
