/*
 * The outcome of an event's current creation stage, stored in the event header's fcreatestatus:
 * still running, succeeded ("2", the final state data sync waits for), failed, or ended by a
 * program exception of its request task.
 */
package kd.fi.v2.fah.constant.enums.event;

public enum FahEventHeadStatusEnum {
    CREATING("1"),
    SUCCESS("2"),
    FAIL("3"),
    PROGRAM_EXCEPTION("4");

    private final String status;

    FahEventHeadStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /** The status with this code, or null when none has it. */
    public static FahEventHeadStatusEnum getEventHeadStatusEnum(String status) {
        for (FahEventHeadStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
