/* Stand-in for the host platform: a code editor whose whole text the plugin sets. */
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setText", getKey() + ": " + text);
        }
    }
}
