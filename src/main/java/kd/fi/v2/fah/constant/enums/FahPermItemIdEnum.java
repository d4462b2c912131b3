/*
 * Permission items of the accounting hub's own actions, by the id the permission service knows
 * them under.
 */
package kd.fi.v2.fah.constant.enums;

public enum FahPermItemIdEnum {
    /** Submitting a new task that delivers created events to the general ledger. */
    FAH_SUBMIT_NEW_TASK("submitnewtask");

    private final String id;

    FahPermItemIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
