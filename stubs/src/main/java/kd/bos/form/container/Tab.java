/* Stand-in for the host platform: a tab control; activating a tab (by the form or by the user) selects it and tells its listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Selects the tab; the client then reports the selection to the listeners. */
    public void activeTab(String tabKey) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("activeTab", getKey() + ": " + tabKey);
        }
        select(tabKey);
    }

    /** A user's selection of a tab. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(evt);
        }
    }
}
