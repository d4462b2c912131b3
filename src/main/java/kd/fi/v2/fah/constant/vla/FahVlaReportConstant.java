/*
 * Naming rules of the ledger balance report: its calculated balance columns carry the "calc_"
 * prefix, so pages can tell them from dimension columns.
 */
package kd.fi.v2.fah.constant.vla;

public class FahVlaReportConstant {
    public static final String CALC_FIELD_PREFIX = "calc_";

    private FahVlaReportConstant() {
    }

    public static String calcFieldKey(int index) {
        return CALC_FIELD_PREFIX + index;
    }

    public static boolean isCalcField(String fieldKey) {
        return fieldKey != null && fieldKey.startsWith(CALC_FIELD_PREFIX);
    }
}
