/*
 * Stand-in for the host platform: fired before an F7 lookup list opens; a listener may cancel it,
 * add filters to it, or change the list's show parameter.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;
    private transient IDataEntityProperty property;
    private ListShowParameter formShowParameter = new ListShowParameter();
    private final transient List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public BeforeF7SelectEvent(Object source, int row, IDataEntityProperty property, ListShowParameter formShowParameter) {
        this(source, row);
        this.property = property;
        this.formShowParameter = formShowParameter;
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

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
