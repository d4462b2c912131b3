/*
 * Reads localized texts: the text of the current language, or an empty text.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.ILocaleString;

public class MultiLangUtil {
    private MultiLangUtil() {
    }

    public static String getStringFromLocaleString(ILocaleString text) {
        if (text == null || text.getLocaleValue() == null) {
            return "";
        }
        return text.getLocaleValue();
    }
}
