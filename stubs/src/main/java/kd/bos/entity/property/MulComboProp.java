/* Stand-in for the host platform: a combo field holding several values. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    private static final long serialVersionUID = 1L;
}
