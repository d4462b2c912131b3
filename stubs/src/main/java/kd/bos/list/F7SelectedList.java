/*
 * Stand-in for the host platform: the list of picked items beside an F7 list. It shows the items
 * it is given; a user's removal of one item or of all items fires the remove listeners, with the
 * removed item's value, or null for all.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.form.FormView;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        addListener(removeListeners, listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        addListener(removeAllListeners, listener);
    }

    /** Shows these items in place of the current ones. */
    public void addItems(List<ValueTextItem> newItems) {
        items.clear();
        items.addAll(newItems);
        if (getView() instanceof FormView) {
            ((FormView) getView()).record("selectedItems", getKey() + ": " + items);
        }
    }

    public void removeAllItems() {
        items.clear();
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** A user removes the item with this value, or every item when the value is null. */
    public void remove(String value) {
        items.removeIf(i -> value == null || value.equals(i.getValue()));
        F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(evt);
        }
    }
}
