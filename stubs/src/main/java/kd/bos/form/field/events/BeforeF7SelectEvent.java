/* Stand-in for the host platform: fired before an F7 lookup list opens; a listener may cancel it. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;

    private kd.bos.form.FormShowParameter formShowParameter;
    private kd.bos.dataentity.metadata.IDataEntityProperty property;
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public BeforeF7SelectEvent(Object source, int row, kd.bos.form.FormShowParameter formShowParameter,
            kd.bos.dataentity.metadata.IDataEntityProperty property) {
        this(source, row);
        this.formShowParameter = formShowParameter;
        this.property = property;
    }

    /** The lookup list about to open; listeners may change its filters and parameters. */
    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The base data field whose lookup opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
