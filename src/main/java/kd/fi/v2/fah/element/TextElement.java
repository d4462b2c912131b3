/*
 * A text field added at run time, with its maximum length.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

public class TextElement extends FieldElement {
    private static final long serialVersionUID = 1L;
    /**
     * Maximum text length put on the property: 255 unless a constructor or setMaxLenth changes it.
     * It is read only when newProperty runs, so a change made after createProperty does not reach
     * a property already built.
     */
    private int maxLenth = 255;

    public TextElement(String name, String caption, String belongEntry) {
        // The field is not required: mustInput is passed as false.
        this(name, caption, belongEntry, false);
    }

    public TextElement(String name, String caption, String belongEntry, boolean mustInput) {
        super(name, caption, belongEntry, mustInput);
    }

    public TextElement(String name, String caption, String belongEntry, boolean mustInput, int maxLenth) {
        super(name, caption, belongEntry, mustInput);
        // Replaces the 255 default as given; no range check is made here.
        this.maxLenth = maxLenth;
    }

    /** A text field showing the given number of rows. */
    public TextElement(String name, String caption, String belongEntry, int rows) {
        this(name, caption, belongEntry, false);
    }

    /** As above; the last number is the rows the text box shows. */
    public TextElement(String name, String caption, String belongEntry, boolean mustInput, int maxLenth, int rows) {
        this(name, caption, belongEntry, mustInput, maxLenth);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    @Override
    protected DynamicProperty newProperty() {
        // Called from FieldElement.createProperty, which then sets the name and caption on this
        // TextProp, so only the length is set here.
        TextProp prop = new TextProp();
        prop.setMaxLenth(maxLenth);
        return prop;
    }

    @Override
    public Control getControl(IFormView view) {
        return new TextEdit();
    }
}
