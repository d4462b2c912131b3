/* Stand-in for the host platform: fired before a form closes; a listener may cancel it. */
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange;
    private boolean cancel;

    public BeforeClosedEvent(Object source, boolean checkDataChange) {
        super(source);
        this.checkDataChange = checkDataChange;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
