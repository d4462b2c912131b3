/*
 * Whether a voucher source is a business bill or an event class of an external data model; the
 * value is the marker stored with imported standard voucher event rows ("billorevent").
 */
package kd.fi.ai.enums;

public enum BillTypeEnum {
    BILL("bill"),
    EVENT("event");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
