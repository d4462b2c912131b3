/*
 * The state of an event's business dimension data (fbizdatastatus): not generated, generating,
 * failed, succeeded ("4"), ended by a program exception, or not needed ("6"); data sync takes only
 * "4" and "6".
 */
package kd.fi.v2.fah.constant.enums.event;

public enum BizDataStatusEnum {
    NOT_GENERATED("1"),
    GENERATING("2"),
    FAIL("3"),
    SUCCESS("4"),
    PROGRAM_EXCEPTION("5"),
    NO_NEED("6");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state with this code, or null when none has it. */
    public static BizDataStatusEnum byCode(String code) {
        for (BizDataStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
