/*
 * What an event-generation request does: create events, deliver them to the general ledger, both,
 * temporary events, interface-voucher previews, or syncing events after GL posting or reversal.
 * The code is the task type stored on request tasks ("3" a normal create-and-deliver task,
 * "5" a preview task).
 */
package kd.fi.v2.fah.constant.enums.event;

public enum FahEventGenOprEnum {
    CREATE_EVENT("1"),
    DELIVER_GL("2"),
    CREATE_EVENT_DELIVER_GL("3"),
    CREATE_TMP_EVENT("4"),
    PREVIEW_INTERFACE_VOUCHER("5"),
    GL_POST_SYNC_EVENT("6"),
    GL_REVERSE_POST_SYNC_EVENT("7");

    private final String code;

    FahEventGenOprEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The operation with this code, or null when none has it. */
    public static FahEventGenOprEnum byCode(String code) {
        for (FahEventGenOprEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
