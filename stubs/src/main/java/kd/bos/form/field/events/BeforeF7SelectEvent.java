/* Stand-in for the host platform: fired before an F7 lookup list opens; a listener may cancel it. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;
    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();
    private kd.bos.form.FormShowParameter formShowParameter = new kd.bos.list.ListShowParameter();

    /** Filters a listener adds to the lookup list. */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** Replaces the listener filters of the lookup. */
    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }

    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        customQFilters.add(filter);
    }

    /** The show parameter of the lookup list about to open. */
    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(kd.bos.form.FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    private kd.bos.dataentity.metadata.IDataEntityProperty property;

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

    /** The base data field whose lookup opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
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
