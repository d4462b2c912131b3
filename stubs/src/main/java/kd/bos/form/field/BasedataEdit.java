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
}
