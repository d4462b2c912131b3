/*
 * Reads general-ledger vouchers (gl_voucher): whether a voucher exists.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.servicehelper.QueryServiceHelper;

public class GlVoucherReader {
    private GlVoucherReader() {
    }

    public static boolean isExist(Long voucherId) {
        return voucherId != null && voucherId != 0L && QueryServiceHelper.exists("gl_voucher", voucherId);
    }
}
