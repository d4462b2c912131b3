/*
 * Reads the parameters of the accounting hub (app "fah"), of business vouchers (app "ai") and of
 * the general ledger (app "gl"), and runs the upgrade initialisation of the hub's parameters.
 */
package kd.fi.v2.fah.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamUtils {
    /** Org id under which application-wide parameters are kept. */
    private static final long APP_LEVEL = 0L;

    /** Whether the accounting hub runs the new client. */
    public static boolean isNewClient() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache("fah", APP_LEVEL, "newclient"));
    }

    /**
     * The positions (1 to 4) of the preset amounts that the hub's "multiamt" setting (",0,1,3,")
     * turns on; position 0, the original amount, is always on and not listed.
     */
    public static int[] getMultiAmountPos() {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("fah", APP_LEVEL, "multiamt");
        if (value == null) {
            return new int[0];
        }
        return java.util.Arrays.stream(value.toString().split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .mapToInt(Integer::parseInt).filter(pos -> pos > 0).toArray();
    }

    /** Whether business vouchers run the new client. */
    public static boolean isNewClientOfBizVoucher() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache("ai", APP_LEVEL, "newclient"));
    }

    /** The menu ids of the old client's pages, which the new client replaces. */
    public static Set<String> getOldMenuIds() {
        Set<String> ids = new LinkedHashSet<>();
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("ai", APP_LEVEL, "oldmenuids");
        if (value != null) {
            for (String id : value.toString().split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /**
     * A fresh initialisation, on either client, has no stored "usenewextdatamodel" yet and must
     * use the new external data model, so it is stored as on; an upgraded tenant keeps its value.
     */
    public static void checkUpgradeInit() {
        if (SystemParamServiceHelper.loadAppParameterFromCache("fah", APP_LEVEL, "usenewextdatamodel") == null) {
            SystemParamServiceHelper.saveAppParameter("fah", APP_LEVEL, "usenewextdatamodel", Boolean.TRUE);
        }
    }

    /** The general ledger's setting for generating entries of zero amount in the org, or null when unset. */
    public static String getGLZeroAmountParam(long orgId) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("gl", orgId, "allowzeroamountgenentry");
        return value == null ? null : value.toString();
    }

    /** How many bills a result page lists for one reason at most ("viewmoremaxcount", 100 when unset). */
    public static int getViewMoreMaxCount() {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache("fah", APP_LEVEL, "viewmoremaxcount");
        return value == null || value.toString().trim().isEmpty() ? 100 : Integer.parseInt(value.toString().trim());
    }
}
