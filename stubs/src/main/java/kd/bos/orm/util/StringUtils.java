/* Stand-in for the host platform: text checks of the ORM layer. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
