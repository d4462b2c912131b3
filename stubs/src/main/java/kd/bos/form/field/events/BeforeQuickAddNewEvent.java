/* Stand-in for the host platform: fired before a base data field opens the form that adds a new record; a listener may change its show parameter or cancel. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter showParameter;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
