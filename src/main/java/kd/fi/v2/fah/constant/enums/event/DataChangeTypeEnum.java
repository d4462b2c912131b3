/*
 * How a temporarily stored row changes the saved data when the page is saved: added, updated or
 * deleted. The code is what the temporary table keeps.
 */
package kd.fi.v2.fah.constant.enums.event;

public enum DataChangeTypeEnum {
    ADD("A"),
    UPDATE("U"),
    DELETE("D");

    private final String code;

    DataChangeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
