/*
 * Versions of an external data model (event class): models of the old application (0) and of the
 * new accounting hub application (1), as stored in the model's appversion field.
 */
package kd.fi.v2.fah.constant.enums;

public enum AppVersionEnum {
    OLD_APP(0),
    NEW_APP(1);

    private final int code;

    AppVersionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
