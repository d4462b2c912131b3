/*
 * Converts loosely typed values (numbers, strings, booleans read from parameters, caches and
 * rows) to the type a caller needs. Null, empty or unparseable input gives the default.
 */
package kd.fi.v2.fah.converters.common;

import java.math.BigDecimal;

public class ObjectConverterFactory {
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    public static Long getLong(Object value) {
        return getLong(value, null);
    }

    public static Long getLong(Object value, Long defaultValue) {
        BigDecimal n = number(value);
        return n == null ? defaultValue : Long.valueOf(n.longValue());
    }

    public static Integer getInteger(Object value, Integer defaultValue) {
        BigDecimal n = number(value);
        return n == null ? defaultValue : Integer.valueOf(n.intValue());
    }

    /** Booleans as they are; "true"/"false" and "1"/"0" as text or numbers. */
    public static Boolean getBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return defaultValue;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return Boolean.FALSE;
        }
        return defaultValue;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
