/*
 * Converts loosely typed values (numbers, numeric text, booleans held as "1"/"0" or
 * "true"/"false") to the type a caller needs. A value that cannot be converted gives the
 * caller's default, or null where no default is passed.
 */
package kd.fi.v2.fah.converters.common;

import java.math.BigDecimal;

public class ObjectConverterFactory {

    public static Long getLong(Object value) {
        return getLong(value, null);
    }

    public static Long getLong(Object value, Long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal d = toDecimal(value);
        return d == null ? defaultValue : Long.valueOf(d.longValue());
    }

    public static Integer getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        BigDecimal d = toDecimal(value);
        return d == null ? null : Integer.valueOf(d.intValue());
    }

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value == null ? "" : value.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        return defaultValue;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        try {
            String s = value.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
