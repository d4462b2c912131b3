/*
 * A date field added at run time.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * Creates a DateProp for the property and a generic FieldEdit for the control.
 */
public class DateElement extends FieldElement {
    private static final long serialVersionUID = 1L;

    public DateElement(String name, String caption, String belongEntry) {
        // mustInput is fixed at false, so a date element is never mandatory.
        super(name, caption, belongEntry, false);
    }

    @Override
    protected DynamicProperty newProperty() {
        // A plain DateProp with no default value or range set here.
        return new DateProp();
    }

    @Override
    public Control getControl(IFormView view) {
        return new FieldEdit();
    }
}
