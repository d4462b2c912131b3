/*
 * The reversal state events and vouchers carry (the event header's freversestatus): DEFAULT is
 * an ordinary, not reversed one.
 */
package kd.fi.v2.fah.constant.enums.event;

public enum EventReverseStatusEnum {
    DEFAULT("0");

    private final String code;

    EventReverseStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
