/*
 * Parameters of the voucher building service that callers pass in their option maps: the task
 * groups a request runs, from source bills to subledger events (XLA) or on to the general ledger.
 */
package kd.fi.v2.fah.constant;

public class BuildVoucherServiceParamConstants {
    /** Source bills to events and subledger entries only. */
    public static final String TaskGrps_Bill_To_XLA = "Bill_To_XLA";
    /** Source bills to events, subledger entries and general-ledger vouchers. */
    public static final String TaskGrps_Bill_To_GL = "Bill_To_GL";

    private BuildVoucherServiceParamConstants() {
    }
}
