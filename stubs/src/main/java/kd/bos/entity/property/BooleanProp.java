/* Stand-in for the host platform: a check box field. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(false);
    }
}
