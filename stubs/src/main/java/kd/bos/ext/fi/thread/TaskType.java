/* Stand-in for the host platform: the finance thread pools a task may run on. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FEA_EXPORT_TASK, FAH_MASTER_DATA_VALIDATE
}
