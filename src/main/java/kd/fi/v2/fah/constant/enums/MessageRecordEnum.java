/* Kinds of per-user message records (edah_messagerecord.recordtype): where a notice was dismissed. */
package kd.fi.v2.fah.constant.enums;

public enum MessageRecordEnum {
    /** A notice of the event library's app home page. */
    APPHOME("1");

    private final String code;

    MessageRecordEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
