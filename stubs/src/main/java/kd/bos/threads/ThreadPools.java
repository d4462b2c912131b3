/* Stand-in for the host platform: runs a one-off task on the host's thread pool. */
package kd.bos.threads;

import kd.bos.host.Host;

public class ThreadPools {
    /** As executeOnce; the pool thread sees the same request context, which the stand-in shares with every thread. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    public static void executeOnce(String name, Runnable task) {
        Host.background(() -> {
            task.run();
            return null;
        });
    }
}
