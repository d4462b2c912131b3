/*
 * States of the accounting hub's tasks and publications: new (not started), running, completed
 * and failed, by their stored codes.
 */
package kd.fi.v2.fah.task.status;

public enum TaskStatusEnum {
    NEW("0"),
    RUNNING("2"),
    COMPLETED("4"),
    FAILED("8");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
