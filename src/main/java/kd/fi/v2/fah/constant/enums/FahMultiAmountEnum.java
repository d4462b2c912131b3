/*
 * The bookkeeping amounts of the accounting hub. The code is also the amount's position in the
 * multi-select setting "multiamt" (",0,1,"), so codes run from 0 without gaps.
 */
package kd.fi.v2.fah.constant.enums;

public enum FahMultiAmountEnum {
    ORIGINAL_AMT("0"),
    PRESET_AMT_1("1"),
    PRESET_AMT_2("2"),
    PRESET_AMT_3("3"),
    PRESET_AMT_4("4");

    private final String code;

    FahMultiAmountEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
