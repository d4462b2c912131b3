/*
 * Stand-in for the host platform: the state of one run, namely the outward actions the views
 * recorded, in order, and the open views by page id.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.form.IFormView;

public final class Host {
    private static final List<String> ACTIONS = new ArrayList<>();
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-task");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> TASKS = new ArrayList<>();

    private Host() {
    }

    public static synchronized void reset() {
        ACTIONS.clear();
        VIEWS.clear();
    }

    public static synchronized void record(String action) {
        ACTIONS.add(action);
    }

    public static synchronized List<String> actions() {
        return new ArrayList<>(ACTIONS);
    }

    /** Runs a background task of the run on a pool thread. */
    public static void submit(Runnable task) {
        synchronized (TASKS) {
            TASKS.add(POOL.submit(task));
        }
    }

    /** Waits until every background task started so far has ended, as a user waits between two actions. */
    public static void awaitTasks() {
        while (true) {
            Future<?> next;
            synchronized (TASKS) {
                if (TASKS.isEmpty()) {
                    return;
                }
                next = TASKS.remove(0);
            }
            try {
                next.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (java.util.concurrent.ExecutionException e) {
                record("taskFailed: " + e.getCause());
            }
        }
    }

    public static synchronized void register(IFormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static synchronized IFormView view(String pageId) {
        return VIEWS.get(pageId);
    }
}
