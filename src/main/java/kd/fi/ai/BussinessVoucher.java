/*
 * Field names of the business voucher bill (ai_bizvoucher): id_ gives the name under which a base
 * data field's id is read, such as "currency_id".
 */
package kd.fi.ai;

public final class BussinessVoucher {
    private BussinessVoucher() {
    }

    public static String id_(String field) {
        return field + "_id";
    }
}
