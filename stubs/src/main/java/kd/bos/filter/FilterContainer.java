/*
 * Stand-in for the host platform: the filter panel of a list. It keeps the listeners told when
 * the panel is initialised and before an F7 lookup of one of its fields opens.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<Consumer<FilterContainerInitEvent>> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> listener) {
        addListener(initListeners, listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addListener(f7Listeners, listener);
    }

    public List<Consumer<FilterContainerInitEvent>> getInitListeners() {
        return initListeners;
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }
}
