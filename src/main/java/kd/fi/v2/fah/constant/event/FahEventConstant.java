/*
 * Constants of the accounting hub's event forms.
 */
package kd.fi.v2.fah.constant.event;

public class FahEventConstant {
    /** The id a record has before it is saved. */
    public static final Long DEFAULT_LONG_ZERO = 0L;
}
