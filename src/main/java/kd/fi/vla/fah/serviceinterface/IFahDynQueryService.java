/*
 * Runs a dynamic query (SQL with positional parameters) against a ledger's store.
 */
package kd.fi.vla.fah.serviceinterface;

import kd.bos.algo.DataSet;

public interface IFahDynQueryService {
    DataSet query(String sql, Object[] params);
}
