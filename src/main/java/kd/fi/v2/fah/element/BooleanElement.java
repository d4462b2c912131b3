/*
 * A check box column.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class BooleanElement extends Element {
    private static final long serialVersionUID = 1L;

    public BooleanElement(String name, String caption, String belongEntry) {
        super(name, caption, belongEntry);
    }

    @Override
    protected String getType() {
        return "checkbox";
    }

    @Override
    protected DynamicProperty createProperty() {
        return new BooleanProp();
    }

    @Override
    protected Control createControl() {
        return new FieldEdit();
    }
}
