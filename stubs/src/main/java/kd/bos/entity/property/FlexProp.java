/* Stand-in for the host platform: a flexible field holding a combination of dimension values (an extended dimension of assistant data). */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
