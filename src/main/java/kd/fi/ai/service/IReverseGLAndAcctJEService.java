/*
 * The service that pushes the reversal vouchers of staged subledger entries to the general ledger
 * and writes the outcome back to the accounting entries; it answers with the engine's result text.
 */
package kd.fi.ai.service;

import java.util.Set;

public interface IReverseGLAndAcctJEService {
    /** Pushes the reversal of the staged subledger entries of the transaction; billType is their source bill type. */
    String reversePushGLAndWriteBackJE(String billType, Set<Long> xlaIds, Long requestId);
}
