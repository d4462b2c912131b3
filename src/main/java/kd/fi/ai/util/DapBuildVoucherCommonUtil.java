/*
 * Helpers shared by the voucher-building pages: cutting a list into batches, and the field that
 * holds a bill's number (the bill number field its entity declares, "billno" by default).
 */
package kd.fi.ai.util;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;

public class DapBuildVoucherCommonUtil {
    private DapBuildVoucherCommonUtil() {
    }

    /** The list cut into consecutive batches of at most size elements. */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        return kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(list, size);
    }

    /** The name of the field holding the bill number of the given bill type. */
    public static String getBillNoFormBill(String billType) {
        String billNo = EntityMetadataCache.getDataEntityType(billType).getBillNo();
        return billNo == null || billNo.isEmpty() ? "billno" : billNo;
    }
}
