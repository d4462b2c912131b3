/*
 * The pages that open the ledger inner report, by the value passed as "parent_page_enum": the
 * two-sided (T) analysis and the detail report.
 */
package kd.fi.v2.fah.constant.vla;

public enum FahVlaInnerReportEnum {
    VLA_T_REPORT("vla_t_report"),
    VLA_DETAIL_REPORT("vla_detail_report");

    private final String value;

    FahVlaInnerReportEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The page with this value, or null. */
    public static FahVlaInnerReportEnum getByValue(String value) {
        for (FahVlaInnerReportEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
