/*
 * Stand-in for the general ledger voucher push engine of the wider product (listed in README,
 * "Stand-ins"): it picks the push service for a push context. The service below stands in for
 * building general ledger vouchers from preview vouchers.
 */
package kd.fi.v2.fah.voucherprocess.service;

import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;

public class VoucherDataProcessFactory {

    public static GLVoucherPushService getVoucherPushService(GLTaskVoucherPushContext context) {
        return new GLVoucherPushService(context);
    }
}
