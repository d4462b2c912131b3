/*
 * A date column.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class DateElement extends Element {
    private static final long serialVersionUID = 1L;

    public DateElement(String name, String caption, String belongEntry) {
        super(name, caption, belongEntry);
    }

    @Override
    protected String getType() {
        return "date";
    }

    @Override
    protected DynamicProperty createProperty() {
        return new DateProp();
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
