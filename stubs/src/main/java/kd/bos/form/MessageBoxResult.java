/* Stand-in for the host platform: the button a user pressed in a confirm box. */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
