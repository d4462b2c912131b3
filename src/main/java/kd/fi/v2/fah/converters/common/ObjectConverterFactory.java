/*
 * Converts loosely typed values (model values, page cache strings, custom parameters, JSON
 * numbers) to Long, Integer, Byte, Boolean and String. A null, empty or unconvertible value gives
 * the default when one is passed, otherwise null.
 */
package kd.fi.v2.fah.converters.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectConverterFactory {

    private ObjectConverterFactory() {
    }

    /**
     * Reduces a value to trimmed text, strips one pair of surrounding double quotes, and treats
     * empty text or the literal null as missing. For example, the cache string "\" 12 \"" becomes
     * 12, and "\"null\"" gives null.
     */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        // JSON-encoded strings in the page cache arrive with their quotes.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    /**
     * Returns a Long unchanged and narrows any other Number with longValue, so 2.9 gives 2. A
     * DynamicObject gives its primary key, converted the same way. Anything else is parsed as
     * decimal text, so "12.0" gives 12 and "1e3" gives 1000; text that does not parse gives null.
     */
    public static Long getLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return getLong(((DynamicObject) value).getPkValue());
        }
        String s = text(value);
        if (s == null) {
            return null;
        }
        try {
            // BigDecimal.longValue drops the fraction and keeps only the low-order 64 bits, so
            // text beyond the long range wraps instead of failing.
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long getLong(Object value, Long defaultValue) {
        Long v = getLong(value);
        return v == null ? defaultValue : v;
    }

    /**
     * Narrows the long with a plain cast, so a value outside the int range wraps around.
     */
    public static Integer getInteger(Object value) {
        Long v = getLong(value);
        return v == null ? null : v.intValue();
    }

    public static Integer getInteger(Object value, Integer defaultValue) {
        Integer v = getInteger(value);
        return v == null ? defaultValue : v;
    }

    /**
     * Narrows the same way: 300 gives 44, because only the low 8 bits are kept.
     */
    public static Byte getByte(Object value) {
        Long v = getLong(value);
        return v == null ? null : v.byteValue();
    }

    /**
     * Accepts Boolean values, true or false in any case, and 1 or 0. Any other text, such as yes,
     * gives null, so the two-argument form falls back to its default.
     */
    public static Boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String s = text(value);
        if (s == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return Boolean.FALSE;
        }
        return null;
    }

    public static Boolean getBoolean(Object value, Boolean defaultValue) {
        Boolean v = getBoolean(value);
        return v == null ? defaultValue : v;
    }

    /**
     * Does not trim, so blank text is returned as it is.
     */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Blank text counts as missing here. Text that is not blank is returned untrimmed.
     */
    public static String getString(Object value, String defaultValue) {
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString();
    }
}
