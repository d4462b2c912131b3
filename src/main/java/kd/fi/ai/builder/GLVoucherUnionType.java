/*
 * How vouchers are built from the source bills of one group: one voucher per bill (Single) or the
 * bills of the group merged into vouchers (Merge).
 */
package kd.fi.ai.builder;

public enum GLVoucherUnionType {
    Single,
    Merge
}
