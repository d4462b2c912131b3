/*
 * How a ledger model's initial loading treats the data already in its ledger table: flush all of
 * it first, or keep it and load only what is missing.
 */
package kd.fi.vla.fah.constant.enums.vla;

public enum VLARollbackType {
    Flush_All_Data,
    Keep_Data
}
