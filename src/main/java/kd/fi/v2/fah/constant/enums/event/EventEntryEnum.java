/*
 * The entries of the event rule form whose rows carry value settings: the event lines and, under
 * each line, its business dimensions. The number is the entry's key.
 */
package kd.fi.v2.fah.constant.enums.event;

public enum EventEntryEnum {
    LINE("evtrule_line"),
    DIM("dimextract");

    private final String number;

    EventEntryEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
