/*
 * The stage an event's creation has reached, stored in the event header's fcreatestage: the
 * header, the event lines, the subledger (xla) entries, then the general ledger voucher.
 */
package kd.fi.v2.fah.constant.enums.event;

public enum FahEventStageEnum {
    CREATING_EVENT_HEAD("1"),
    CREATING_EVENT_LINE("2"),
    CREATING_SL("3"),
    CREATING_GL("4");

    private final String code;

    FahEventStageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The stage with this code, or null when none has it. */
    public static FahEventStageEnum getEventStageEnum(String code) {
        for (FahEventStageEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
