/* Stand-in for the host platform: fired before an F7 lookup list opens; a listener may cancel it. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private boolean cancel;
    private kd.bos.form.FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    /** The parameter the F7 list is shown with; listeners may change it. */
    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(kd.bos.form.FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
