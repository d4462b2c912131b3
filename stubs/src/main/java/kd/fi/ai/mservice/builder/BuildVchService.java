/*
 * Stand-in for an engine of the wider product: the voucher builder service, which builds the
 * vouchers of a build scheme and returns the id of the build transaction.
 */
package kd.fi.ai.mservice.builder;

public interface BuildVchService {
    String BuildVoucher(BuildVchScheme scheme);
}
