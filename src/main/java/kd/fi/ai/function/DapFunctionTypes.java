/*
 * The functions voucher template formulas may call: the platform's common functions plus those
 * of voucher building for bill sources ("type") or for event sources ("event"), described in
 * functiontypes/dap_<kind>.xml.
 */
package kd.fi.ai.function;

import kd.bos.entity.function.FunctionTypes;

public class DapFunctionTypes {
    public static FunctionTypes get(String kind) {
        FunctionTypes types = FunctionTypes.get();
        types.addAll(FunctionTypes.load("functiontypes/dap_" + kind + ".xml"));
        return types;
    }
}
