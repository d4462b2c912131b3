/*
 * Shared helpers of voucher building: the switches read from the system parameters, namely
 * whether budget accounts may be chosen and which applications have the business-finance mapping
 * types turned on (a comma-separated list of application numbers); cutting a list into batches;
 * and the field that holds a bill's number (the bill number field its entity declares, "billno"
 * by default).
 */
package kd.fi.ai.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;

public class DapBuildVoucherCommonUtil {
    public static boolean getOpenBudgetAccount() {
        return Boolean.parseBoolean(SysParamConfig.get("fi.ai.openbudgetaccount", "false"));
    }

    public static boolean getAiSystemParamToOpenMappingType(String appNumber) {
        String apps = SysParamConfig.get("fi.ai.openmappingtype", "");
        return Arrays.asList(apps.split(",")).contains(appNumber);
    }

    /** The list cut into consecutive batches of at most size elements. */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        return kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(list, size);
    }

    /** The name of the field holding the bill number of the given bill type. */
    public static String getBillNoFormBill(String billType) {
        String billNo = EntityMetadataCache.getDataEntityType(billType).getBillNo();
        return billNo == null || billNo.isEmpty() ? "billno" : billNo;
    }
}
