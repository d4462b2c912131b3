/*
 * Where a common dimension takes its values: a base data entity ("1") or a group of assistant
 * data ("2").
 */
package kd.fi.v2.fah.constant.enums;

public enum ComAssistValueTypeEnum {
    BaseProp("1"),
    AssistantProp("2");

    private final String code;

    ComAssistValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type with this code, or null. */
    public static ComAssistValueTypeEnum of(String code) {
        for (ComAssistValueTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
