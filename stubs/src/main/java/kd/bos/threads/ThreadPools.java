/* Stand-in for the host platform: runs work on a thread of the host's pools. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    /** Runs the task once on a pool thread; the returned future tells when it is done. */
    public static Future<?> executeOnce(String name, Runnable task) {
        return POOL.submit(task);
    }
}
