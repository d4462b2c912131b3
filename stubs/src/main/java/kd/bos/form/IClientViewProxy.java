/* Stand-in for the host platform: sends calls to the client side of controls. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
}
