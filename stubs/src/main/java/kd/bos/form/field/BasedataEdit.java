/* Stand-in for the host platform: the F7 editor of a base data field; it keeps the filters its lookup list applies. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setCaption", getKey() + ": " + (caption == null ? null : caption.getLocaleValue()));
        }
    }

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

    /** The field's filters joined with "and", or null when it has none. */
    public QFilter getQFilter() {
        QFilter joined = null;
        for (QFilter f : qFilters) {
            joined = joined == null ? f.copy() : joined.and(f.copy());
        }
        return joined;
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
        addListener(beforeF7SelectListeners, listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /**
     * A user opens the lookup of the field on a row: the lookup list of the referred entity is
     * built, the listeners may change it or cancel, and the list then opens with the field's
     * filters and the listeners' filters.
     */
    public void f7Select(int row) {
        kd.bos.entity.datamodel.IDataModel model = getView().getModel();
        kd.bos.dataentity.metadata.IDataEntityProperty prop = model.getProperty(getKey());
        String entity = prop instanceof kd.bos.entity.property.BasedataProp
                ? ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId() : null;
        kd.bos.list.ListShowParameter list = kd.bos.form.ShowFormHelper.createShowListForm(entity, false);
        list.setCloseCallBack(new kd.bos.form.CloseCallBack(this, getKey()));
        kd.bos.form.field.events.BeforeF7SelectEvent evt = new kd.bos.form.field.events.BeforeF7SelectEvent(this, row, list, prop);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(qFilters);
        filters.addAll(list.getListFilterParameter().getQFilters());
        filters.addAll(evt.getCustomQFilters());
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("showLookup", list.getBillFormId() + " " + filters
                    + (list.getCustomParams().isEmpty() ? "" : " " + new java.util.TreeMap<>(list.getCustomParams()))
                    + (list.getCloseCallBack() == null ? "" : " callback " + list.getCloseCallBack().getActionId()));
        }
    }

    private final List<kd.bos.form.field.events.BeforeQuickAddNewListener> quickAddNewListeners = new java.util.ArrayList<>();

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        addListener(quickAddNewListeners, listener);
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
