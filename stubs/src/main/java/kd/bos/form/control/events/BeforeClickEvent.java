/* Stand-in for the host platform: fired before a click is handled; a listener may cancel it. */
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
