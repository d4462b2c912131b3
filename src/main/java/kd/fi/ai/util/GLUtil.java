/*
 * Helpers of the voucher pages: values kept in page caches as text (Java serialization in
 * Base64), so maps and lists of any serializable values come back with their own types; and the
 * kind of an account (cash, profit and loss).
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

    /** A cash account: cash, bank or cash equivalent. */
    public static boolean isCashAcct(kd.bos.dataentity.entity.DynamicObject account) {
        return account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent");
    }

    /** A profit-and-loss account: its account type's class is "5" (profit and loss). */
    public static boolean isPLAcct(kd.bos.dataentity.entity.DynamicObject account) {
        kd.bos.dataentity.entity.DynamicObject type = account.getDynamicObject("accounttype");
        return type != null && "5".equals(type.getString("accounttype"));
    }
}
