/* Stand-in for the host platform: the kinds of background tasks of the finance applications. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FAH_MASTER_DATA_VALIDATE
}
