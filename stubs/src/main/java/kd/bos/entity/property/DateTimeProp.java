/* Stand-in for the host platform: a date and time field. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
        setDefaultValue(null);
    }
}
