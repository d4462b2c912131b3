/* Stand-in for the host platform: a tab container; selecting a page fires tabSelected, and plugins may remove pages. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public void deleteControls(String... keys) {
        deleted.addAll(Arrays.asList(keys));
        if (getView() instanceof FormView) {
            ((FormView) getView()).record("deleteControls", getKey() + ": " + String.join(",", keys));
        }
    }

    /** A user selects a page; a removed page cannot be selected. */
    public void select(String tabKey) {
        if (deleted.contains(tabKey)) {
            throw new IllegalStateException("tab page " + tabKey + " was removed");
        }
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(selectListeners)) {
            l.tabSelected(evt);
        }
    }
}
