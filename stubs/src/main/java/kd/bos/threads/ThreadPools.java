/* Stand-in for the host platform: runs a task once on a pool thread. A run waits for the tasks it started before it prints. */
package kd.bos.threads;

import kd.bos.host.Host;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Host.submit(task);
    }
}
