/* Stand-in for the host platform: the channel to the client: the view state it posted for a control, and actions sent back to it. */
package kd.bos.form;

public interface IClientViewProxy {
    Object getViewState(String key);

    void addAction(String action, Object param);
}
