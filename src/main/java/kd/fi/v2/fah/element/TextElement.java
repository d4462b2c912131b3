/*
 * A text column. A column with the button edit style opens a dialog when clicked instead of
 * being typed in.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

public class TextElement extends Element {
    private static final long serialVersionUID = 1L;
    /** The edit style of a column that opens a dialog when clicked. */
    public static final int EDIT_STYLE_BUTTON = 1;
    private int maxLength = 255;
    private int editStyle;

    public TextElement(String name, String caption, String belongEntry) {
        super(name, caption, belongEntry);
    }

    public TextElement(String name, String caption, String belongEntry, boolean enabled) {
        super(name, caption, belongEntry);
        setEnabled(enabled);
    }

    public TextElement(String name, String caption, String belongEntry, boolean mustInput, int maxLength) {
        super(name, caption, belongEntry);
        setMustInput(mustInput);
        this.maxLength = maxLength;
    }

    public TextElement(String name, String caption, String belongEntry, int editStyle) {
        super(name, caption, belongEntry);
        this.editStyle = editStyle;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLenth(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected String getType() {
        return (editStyle == EDIT_STYLE_BUTTON ? "buttontext(" : "text(") + maxLength + ")";
    }

    @Override
    protected DynamicProperty createProperty() {
        return new TextProp();
    }

    @Override
    protected Control createControl() {
        return new TextEdit();
    }
}
