/*
 * The kinds of values a dimension or field holds, by the code stored in "dimdatatype": base data,
 * assistant data, text, decimal, date and integer.
 */
package kd.fi.v2.fah.constant.enums;

public enum DataValueTypeEnum {
    BaseProp("1"),
    AssistProp("2"),
    Text("3"),
    Decimal("4"),
    Date("5"),
    Integer("6");

    private final String code;

    DataValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The kind with this code, or null for an unknown or blank code. */
    public static DataValueTypeEnum getEnum(String code) {
        for (DataValueTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
