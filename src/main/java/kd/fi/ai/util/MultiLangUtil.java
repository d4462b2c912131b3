/*
 * Texts of multi-language values.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.LocaleString;

public class MultiLangUtil {

    /** The text in the current language, or the default when there is none. */
    public static String getStringFromLocaleString(LocaleString value, String defaultValue) {
        String text = value == null ? null : value.getLocaleValue();
        return text == null ? defaultValue : text;
    }
}
