/* Stand-in for the host platform: runs finance tasks on the host's thread pool. */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.host.Host;

public class ThreadService {
    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return Host.background(task);
    }

    public static void execute(Runnable task, TaskType type) {
        Host.background(() -> {
            task.run();
            return null;
        });
    }
}
