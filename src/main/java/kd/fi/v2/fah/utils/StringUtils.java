/*
 * String helpers of the accounting hub: emptiness and blankness checks (the Ex forms also treat
 * whitespace-only text as empty), null-safe comparison, joining, cutting to a length, and the
 * rule for entity numbers (letters, digits and underscores, at most 30 characters).
 */
package kd.fi.v2.fah.utils;

import java.util.Collection;
import java.util.Objects;


public class StringUtils {
    private static final int MAX_CODE_LENGTH = 30;

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmptyEx(String value) {
        return isBlank(value);
    }

    public static boolean isNotEmptyEx(String value) {
        return !isEmptyEx(value);
    }

    public static boolean isEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public static String substring(String value, int start, int end) {
        if (value == null) {
            return null;
        }
        int from = Math.max(0, Math.min(start, value.length()));
        return value.substring(from, Math.max(from, Math.min(end, value.length())));
    }

    /** The text cut to at most maxLength characters. */
    public static String getLimitString(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : separator).append(values[i]);
        }
        return sb.toString();
    }

    public static String join(Collection<?> values, String separator) {
        return join(values.toArray(), separator);
    }

    public static String arrayToString(Object[] values, String separator) {
        return join(values, separator);
    }

    public static String collectionToString(Collection<?> values, String separator) {
        return join(values, separator);
    }

    /** A number may hold only letters, digits and underscores. */
    public static boolean isValidCodeFormat(String code) {
        return code != null && code.matches("[A-Za-z0-9_]+");
    }

    public static boolean isValidCodeLength(String code) {
        return code != null && code.length() <= MAX_CODE_LENGTH;
    }

    /** The localized text (in the current language) cut to the given range. */
    public static String substring(kd.bos.dataentity.entity.ILocaleString value, int start, int end) {
        return substring(value == null ? null : value.getLocaleValue(), start, end);
    }
}
