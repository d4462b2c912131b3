/* Stand-in for the host platform: runs a finance task on a pool thread. A run waits for the tasks it started before its next step. */
package kd.bos.ext.fi.thread;

import kd.bos.host.Host;

public class ThreadService {
    public static void execute(Runnable task, TaskType type) {
        Host.submit(task);
    }
}
