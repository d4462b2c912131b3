/* Stand-in for the host platform: the button sets of a confirm box. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel, None
}
