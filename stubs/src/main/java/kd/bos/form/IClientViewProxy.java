/* Stand-in for the host platform: sends client-side actions of a view to the browser; the stand-in records them. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String method, Object... args);
}
