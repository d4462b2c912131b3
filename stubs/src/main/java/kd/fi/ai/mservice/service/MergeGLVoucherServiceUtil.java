/*
 * Stand-in for an engine of the wider product: the merge step of voucher building, which merges
 * the vouchers a build left in memory and saves them with their trackers. This plain stand-in
 * keeps each voucher as built, records its entry count (none are built) and saves vouchers and
 * trackers.
 */
package kd.fi.ai.mservice.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MergeGLVoucherServiceUtil {
    private MergeGLVoucherServiceUtil() {
    }

    public static void mergeGLVouchers(List<DynamicObject> vouchers, String entityNumber, Map<Long, List<String>> templateEntrySort,
            List<DynamicObject> trackers, Map<Long, Integer> voucherEntryCounts) {
        for (DynamicObject voucher : vouchers) {
            voucherEntryCounts.put((Long) voucher.getPkValue(), 0);
        }
        SaveServiceHelper.save(vouchers.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(trackers.toArray(new DynamicObject[0]));
    }
}
