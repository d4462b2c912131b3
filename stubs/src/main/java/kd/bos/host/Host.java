/*
 * Stand-in for the host platform: the state of one run, namely the outward actions the views
 * recorded, in order, and the open views by page id.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.form.IFormView;

public final class Host {
    private static final List<String> ACTIONS = new ArrayList<>();
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-background");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> BACKGROUND = new ArrayList<>();
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private Host() {
    }

    public static void reset() {
        awaitBackground();
        synchronized (Host.class) {
            ACTIONS.clear();
            VIEWS.clear();
            CACHES.clear();
        }
    }

    /** Runs a task on the host's thread pool; the run waits for it before the client's next poll. */
    public static <T> Future<T> background(Callable<T> task) {
        Future<T> f = POOL.submit(task);
        synchronized (BACKGROUND) {
            BACKGROUND.add(f);
        }
        return f;
    }

    /** Waits until every background task of the run has ended (its failure is the task's own affair). */
    public static void awaitBackground() {
        while (true) {
            List<Future<?>> pending;
            synchronized (BACKGROUND) {
                pending = new ArrayList<>(BACKGROUND);
                BACKGROUND.clear();
            }
            if (pending.isEmpty()) {
                return;
            }
            for (Future<?> f : pending) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (java.util.concurrent.ExecutionException e) {
                    record("backgroundFailed: " + e.getCause());
                }
            }
        }
    }

    /** A named in-memory cache region of the run (distributed caches, temp files). */
    public static Map<String, Object> cache(String region) {
        return CACHES.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
    }

    public static synchronized void record(String action) {
        ACTIONS.add(action);
    }

    public static synchronized List<String> actions() {
        return new ArrayList<>(ACTIONS);
    }

    public static synchronized void register(IFormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static synchronized IFormView view(String pageId) {
        return VIEWS.get(pageId);
    }
}
