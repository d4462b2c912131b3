/* Stand-in for the host platform: string helpers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String substring(String s, int start) {
        if (s == null) {
            return null;
        }
        int from = start < 0 ? Math.max(0, s.length() + start) : start;
        return from > s.length() ? "" : s.substring(from);
    }
}
