/* Stand-in for the host platform: fired to list plugins while the list's filter panel is built, with its common and scheme columns. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source) {
        super(source);
        event = new FilterContainerInitEvent(source, new ArrayList<>(), new ArrayList<>());
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return event.getSchemeFilterColumns();
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
