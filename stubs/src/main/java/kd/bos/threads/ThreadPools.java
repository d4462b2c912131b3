/* Stand-in for the host platform: runs a one-off task on the host's thread pool. */
package kd.bos.threads;

import kd.bos.host.Host;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Host.background(() -> {
            task.run();
            return null;
        });
    }
}
