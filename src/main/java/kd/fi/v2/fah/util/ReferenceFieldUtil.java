/*
 * Builds the "dyn_param" parameters with which the field and expression dialogs offer the
 * reference fields of a source bill entry.
 */
package kd.fi.v2.fah.util;

import java.util.HashMap;
import java.util.Map;

public class ReferenceFieldUtil {

    public static Map<String, String> createReferenceFieldParamV2(String srcBillType, String srcBillEntry) {
        Map<String, String> param = new HashMap<>(4);
        param.put("RefField_srcBillType", srcBillType);
        param.put("RefField_srcBillEntry", srcBillEntry);
        return param;
    }
}
