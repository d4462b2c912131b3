/*
 * Helpers of the voucher pages: values kept in page caches as text (Java serialization in
 * Base64), so maps and lists of any serializable values come back with their own types.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.serialization.SerializationUtils;

public class GLUtil {
    public static String toSerializedString(Object value) {
        return SerializationUtils.serializeToBase64(value);
    }

    public static Object fromSerializedString(String text) {
        return SerializationUtils.deSerializeFromBase64(text);
    }
}
