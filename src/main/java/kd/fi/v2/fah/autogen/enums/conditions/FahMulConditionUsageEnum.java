/*
 * Where a multi-branch condition setting is used; condition settings are filtered by this code.
 */
package kd.fi.v2.fah.autogen.enums.conditions;

public enum FahMulConditionUsageEnum {
    /** Conditions that route source bill rows in an event dispatch scheme. */
    DISPATCH_SCHEME("2"),
    /** Conditions that pick a value (an account, a summary ...) in an accounting rule. */
    ACCOUNT_RULE("3"),
    /** Conditions that decide whether an event line of an event rule is generated. */
    EVT_LINE_CONDITION("4");

    private final String code;

    FahMulConditionUsageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The usage with this code, or null. */
    public static FahMulConditionUsageEnum parseByCode(String code) {
        for (FahMulConditionUsageEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
