/* Stand-in for the host platform: sends client-side actions of a view to the browser; the stand-in records them. It also
 * gives what the client posted for a control with the request (e.g. a text field's cursor position). */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    /** As invokeControlMethod, sent before the view's other actions. */
    void preInvokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    Object getViewState(String key);
}
