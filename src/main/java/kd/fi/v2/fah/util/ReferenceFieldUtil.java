/*
 * Reference fields are expressions over the fields of a source bill and one of its entries. The
 * value setting dialogs receive that bill and entry as the "dyn_param" map built here.
 */
package kd.fi.v2.fah.util;

import java.util.HashMap;
import java.util.Map;

public class ReferenceFieldUtil {
    public static final String KEY_SRC_BILL_TYPE = "RefField_srcBillType";
    public static final String KEY_SRC_BILL_ENTRY = "RefField_srcBillEntry";

    /** The "dyn_param" map of a source bill and the entry whose reference fields may be used. */
    public static Map<String, String> createReferenceFieldParamV2(String srcBillType, String srcBillEntry) {
        Map<String, String> param = new HashMap<>(2);
        param.put(KEY_SRC_BILL_TYPE, srcBillType);
        param.put(KEY_SRC_BILL_ENTRY, srcBillEntry);
        return param;
    }
}
