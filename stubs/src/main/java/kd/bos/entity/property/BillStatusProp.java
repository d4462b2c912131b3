/* Stand-in for the host platform: the status field of a bill. */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    private static final long serialVersionUID = 1L;
}
