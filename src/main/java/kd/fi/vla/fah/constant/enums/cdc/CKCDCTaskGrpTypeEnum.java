/*
 * Groups of CDC tasks that feed the universal journal store, by the group type code of their
 * tasks: subledger lines, business data, dimension groups and the universal journal wide table.
 */
package kd.fi.vla.fah.constant.enums.cdc;

public enum CKCDCTaskGrpTypeEnum {
    ACCT_LINES("1"),
    BIZ_DATA("2"),
    DimGrps("3"),
    UNIVERSAL_JOURNAL("9");

    private final String code;

    CKCDCTaskGrpTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
