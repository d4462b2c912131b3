/*
 * Reads texts of multi-language values in the current language.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.ILocaleString;

public class MultiLangUtil {

    /** The value in the current language, or null for no value. */
    public static String getStringFromLocaleString(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    /** The value in the current language, or the default when there is no value or it is empty. */
    public static String getStringFromLocaleString(ILocaleString value, String defaultValue) {
        String s = getStringFromLocaleString(value);
        return s == null || s.isEmpty() ? defaultValue : s;
    }
}
