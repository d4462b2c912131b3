/*
 * Permission switches of voucher queries: when the "fi.ai.validateVchQueryPerm" setting is not
 * "true", pages that open vouchers grant the right to view them instead of checking it.
 */
package kd.fi.ai.util;

import kd.bos.form.FormShowParameter;
import kd.bos.util.ConfigurationUtil;

public class FahPermissionUtil {
    private FahPermissionUtil() {
    }

    /** Whether opening a voucher checks the user's view permission. */
    public static boolean getValidateVchQueryPerm() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.ai.validateVchQueryPerm"));
    }

    /** Grants the opened page the right to show its vouchers unless permissions are checked. */
    public static void setIgnorePermissionIfFlagEnabled(FormShowParameter parameter) {
        if (!getValidateVchQueryPerm()) {
            parameter.setHasRight(true);
        }
    }
}
