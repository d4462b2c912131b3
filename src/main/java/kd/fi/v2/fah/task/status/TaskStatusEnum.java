/*
 * The states of a background task of the accounting hub; WAIN marks a task that finished with
 * warnings.
 */
package kd.fi.v2.fah.task.status;

public enum TaskStatusEnum {
    NEW(0),
    RUNNING(1),
    COMPLETED(2),
    FAILURE(3),
    WAIN(4),
    SUSPENSED(5);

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
