/* Stand-in for the host platform: a tab control; activating a tab (by the form or by the user) selects it and tells its listeners; plugins may remove tab pages. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listeners, listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Selects the tab; the client then reports the selection to the listeners. */
    public void activeTab(String tabKey) {
        record("activeTab", tabKey);
        select(tabKey);
    }

    public void deleteControls(String... keys) {
        deleted.addAll(Arrays.asList(keys));
        record("deleteControls", String.join(",", keys));
    }

    /** A user's selection of a tab; a removed page cannot be selected. */
    public void select(String tabKey) {
        if (deleted.contains(tabKey)) {
            throw new IllegalStateException("tab page " + tabKey + " was removed");
        }
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(evt);
        }
    }

    private void record(String action, String detail) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record(action, getKey() + ": " + detail);
        }
    }
}
