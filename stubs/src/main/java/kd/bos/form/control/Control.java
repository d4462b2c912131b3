/* Stand-in for the host platform: a control of a form, known by key; it keeps its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Adds a listener. Each request registers the plugins' listeners anew (on the host, on new
     * controls), so a listener of the same class registered in an earlier request gives way to it.
     */
    protected static <T> void addListener(List<T> listeners, T listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).getClass() == listener.getClass()) {
                listeners.set(i, listener);
                return;
            }
        }
        listeners.add(listener);
    }

    public void addClickListener(ClickListener listener) {
        addListener(clickListeners, listener);
    }

    /** A user's click: each listener gets beforeClick, then click unless one cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }
}
