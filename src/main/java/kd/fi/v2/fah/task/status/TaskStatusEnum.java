/*
 * The states of an accounting hub task (an event request or a background job): new, waiting,
 * running, suspended, completed, failed, or completed with warnings. The code is what the task
 * tables store in fstatus.
 */
package kd.fi.v2.fah.task.status;

public enum TaskStatusEnum {
    NEW(0),
    WAITING(1),
    RUNNING(2),
    SUSPENSED(3),
    COMPLETED(4),
    FAILURE(5),
    WAIN(6);

    private final int code;

    TaskStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCodeStringValue() {
        return String.valueOf(code);
    }

    /** The state with this code, or null. */
    public static TaskStatusEnum getTaskStatusEnumByCode(int code) {
        for (TaskStatusEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
