/*
 * The two sides of a ledger T analysis, by the direction code the model's account rules store:
 * left ("L") and right ("R").
 */
package kd.fi.v2.fah.constant.vla;

public enum FahVlaTReportDirectionEnum {
    LEFT("L"),
    RIGHT("R");

    private final String value;

    FahVlaTReportDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
