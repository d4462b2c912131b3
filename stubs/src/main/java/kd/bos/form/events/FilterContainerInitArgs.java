/* Stand-in for the host platform: fired to list plugins while the list's filter panel is built. */
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;

import java.util.List;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
