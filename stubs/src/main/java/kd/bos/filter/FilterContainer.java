/* Stand-in for the host platform: the filter panel of a list; it tells its listeners when it is set up and before an F7 of a filter column opens. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** The panel is set up with its columns. */
    public void init(FilterContainerInitEvent event) {
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(event);
        }
    }
}
