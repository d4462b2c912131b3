/* Stand-in for the host platform: a long text field. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
