/* Stand-in for the host platform: the regions of the voucher-building distributed cache. */
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheModule {
    /** Progress, result and stop flags of background voucher and subledger generation jobs. */
    GenerateVoucherTaskProcess
}
