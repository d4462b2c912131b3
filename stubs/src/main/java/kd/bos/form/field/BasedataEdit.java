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

    /**
     * A user opens the lookup of the field on a row: each listener gets beforeF7Select, then,
     * unless one cancelled, the lookup list is shown with the editor's, the event's and the list
     * parameter's filters.
     */
    public void f7(int row) {
        kd.bos.dataentity.metadata.IDataEntityProperty prop = getView().getModel().getProperty(getKey());
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        if (prop instanceof kd.bos.entity.property.BasedataProp) {
            list.setBillFormId(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId());
        }
        list.setLookUp(true);
        kd.bos.form.field.events.BeforeF7SelectEvent evt = new kd.bos.form.field.events.BeforeF7SelectEvent(this, row);
        evt.setProperty(prop);
        evt.setFormShowParameter(list);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(evt.getCustomQFilters());
        all.addAll(list.getListFilterParameter().getQFilters());
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("showF7", getKey() + ": " + list.getBillFormId() + " " + all);
        }
    }
}
