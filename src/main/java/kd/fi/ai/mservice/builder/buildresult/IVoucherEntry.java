/*
 * An entry of a built voucher as far as account versions concern it: its account and assist
 * group, which are replaced by the account version valid in the voucher's period.
 */
package kd.fi.ai.mservice.builder.buildresult;

public interface IVoucherEntry {
    long getAccountId();

    void setAccountId(long accountId);

    long getAssgrpId();

    void setAssgrpId(long assgrpId);
}
