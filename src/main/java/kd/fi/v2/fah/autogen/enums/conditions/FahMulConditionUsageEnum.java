/*
 * Where a multi-branch condition setting is used; condition settings are filtered by this code.
 * The usage decides which target fields a condition fills: fields of the source bill, the
 * fields of an accounting rule, the event lines of an event generation rule, assist dimensions
 * written back, business dimensions of an event rule, or the rule groups of a dispatch scheme.
 */
package kd.fi.v2.fah.autogen.enums.conditions;

public enum FahMulConditionUsageEnum {
    /** Conditions whose branches fill fields of the source bill itself. */
    BILL_FIELD("1"),
    /** Conditions that route source bill rows in an event dispatch scheme. */
    DISPATCH_SCHEME("2"),
    /** Conditions that pick a value (an account, a summary ...) in an accounting rule. */
    ACCOUNT_RULE("3"),
    /** Conditions that decide which event lines an event generation rule creates. */
    EVT_LINE_CONDITION("4"),
    /** Conditions that add assist dimensions written back to the source. */
    REVERSE_ADD_ASST("5"),
    /** Conditions that fill business dimensions of an event rule. */
    EVT_RULE_BIZ_DIM("6");

    private final String code;

    FahMulConditionUsageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The usage with this code, or null for a missing or unknown code. */
    public static FahMulConditionUsageEnum parseByCode(String code) {
        for (FahMulConditionUsageEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
