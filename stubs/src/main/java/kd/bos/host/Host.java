/*
 * Stand-in for the host platform: the state of one run, namely the outward actions the views
 * recorded, in order, and the open views by page id.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public final class Host {
    private static final List<String> ACTIONS = new ArrayList<>();
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();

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

    public static synchronized void register(IFormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static synchronized IFormView view(String pageId) {
        return VIEWS.get(pageId);
    }
}
