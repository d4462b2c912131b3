/* Stand-in for the host platform: a text field. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int maxLenth;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    /** The longest text the field takes. */
    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
