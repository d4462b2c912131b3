/* Stand-in for the host platform: a field referring to an organization. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
