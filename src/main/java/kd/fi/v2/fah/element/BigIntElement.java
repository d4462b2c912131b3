/*
 * A whole-number field added at run time, with its alignment.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * The value is held as a long by a LongProp and shown through a plain FieldEdit.
 */
public class BigIntElement extends FieldElement {
    private static final long serialVersionUID = 1L;
    /**
     * The alignment is stored as given; it is only exposed through getAlign and is not applied to
     * the property or the control here.
     */
    private final String align;

    public BigIntElement(String name, String caption, String belongEntry, boolean mustInput, String align, boolean visible) {
        super(name, caption, belongEntry, mustInput);
        this.align = align;
        // Runs after super, which starts every Element as visible, so a false argument hides the
        // column.
        setVisible(visible);
    }

    public String getAlign() {
        return align;
    }

    @Override
    protected DynamicProperty newProperty() {
        // LongProp stores the value as a long.
        return new LongProp();
    }

    @Override
    public Control getControl(IFormView view) {
        return new FieldEdit();
    }
}
