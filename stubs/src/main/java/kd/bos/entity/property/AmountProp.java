/* Stand-in for the host platform: an amount field. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
}
