/*
 * Where a multi-branch condition setting is used; condition settings are filtered by this code.
 */
package kd.fi.v2.fah.autogen.enums.conditions;

public enum FahMulConditionUsageEnum {
    /** Conditions that route source bill rows in an event dispatch scheme. */
    DISPATCH_SCHEME("2");

    private final String code;

    FahMulConditionUsageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
