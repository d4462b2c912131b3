/*
 * Conversions between multi-language values and plain text: the text of a locale string in the
 * current language, and a multi-language value built from a model value that may be a locale
 * string or plain text.
 */
package kd.fi.ai.util;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MultiLangUtil {

    /** The text in the current language; null for no value. */
    public static String getStringFromLocaleString(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    /** The text in the current language, or the default when there is none. */
    public static String getStringFromLocaleString(ILocaleString value, String defaultValue) {
        String s = getStringFromLocaleString(value);
        return s == null ? defaultValue : s;
    }

    /** A multi-language value holding every language of a locale string, or the text in the current language. */
    @SuppressWarnings("unchecked")
    public static OrmLocaleValue getOrmLocaleValue(Object value) {
        if (value == null) {
            return null;
        }
        OrmLocaleValue result = new OrmLocaleValue();
        if (value instanceof Map) {
            result.putAll((Map<String, String>) value);
        } else {
            result.setLocaleValue(value.toString());
        }
        return result;
    }
}
