/* Stand-in for the host platform: the F7 editor of a base data field; it keeps the filters its lookup list applies. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
        record();
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = new ArrayList<>(filters);
        record();
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private void record() {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setF7Filter", getKey() + ": " + qFilters);
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private final List<kd.bos.form.field.events.BeforeQuickAddNewListener> quickAddNewListeners = new java.util.ArrayList<>();

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        quickAddNewListeners.add(listener);
    }

    /** The user adds a new record from the field: listeners may change the form's show parameter, then it opens unless cancelled. */
    public void quickAddNew(kd.bos.form.FormShowParameter showParameter) {
        kd.bos.form.field.events.BeforeQuickAddNewEvent e = new kd.bos.form.field.events.BeforeQuickAddNewEvent(this, showParameter);
        for (kd.bos.form.field.events.BeforeQuickAddNewListener l : new java.util.ArrayList<>(quickAddNewListeners)) {
            l.beforeQuickAddNew(e);
        }
        if (!e.isCancel()) {
            getView().showForm(showParameter);
        }
    }
}
