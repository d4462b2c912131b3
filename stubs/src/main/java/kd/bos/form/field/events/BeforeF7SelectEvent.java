/* Stand-in for the host platform: fired before an F7 lookup list opens; a listener may cancel it. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;
    private final kd.bos.list.ListShowParameter formShowParameter = new kd.bos.list.ListShowParameter();
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    /** The list the lookup opens; listeners may add filters to it. */
    public kd.bos.list.ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
