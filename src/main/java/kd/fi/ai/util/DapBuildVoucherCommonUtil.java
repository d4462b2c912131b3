/*
 * Shared helpers of voucher building: the switches read from the system parameters, namely
 * whether budget accounts may be chosen and which applications have the business-finance mapping
 * types turned on (a comma-separated list of application numbers).
 */
package kd.fi.ai.util;

import java.util.Arrays;

public class DapBuildVoucherCommonUtil {
    public static boolean getOpenBudgetAccount() {
        return Boolean.parseBoolean(SysParamConfig.get("fi.ai.openbudgetaccount", "false"));
    }

    public static boolean getAiSystemParamToOpenMappingType(String appNumber) {
        String apps = SysParamConfig.get("fi.ai.openmappingtype", "");
        return Arrays.asList(apps.split(",")).contains(appNumber);
    }
}
