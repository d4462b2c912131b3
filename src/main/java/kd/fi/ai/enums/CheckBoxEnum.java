/*
 * The stored values of a check box field: "1" when ticked, "0" when not.
 */
package kd.fi.ai.enums;

public enum CheckBoxEnum {
    TRUE("1"),
    FALSE("0");

    private final String value;

    CheckBoxEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
