/* Stand-in for the host platform: fired to list plugins while the list's filter panel is built. */
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

import java.util.List;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source) {
        super(source);
        this.event = new FilterContainerInitEvent(source, new java.util.ArrayList<>());
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
