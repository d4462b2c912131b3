/*
 * A field that a form adds at run time to one of its entries: its key, caption and entry, the
 * property it registers on the entry type and the control that shows it.
 */
package kd.fi.v2.fah.element;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String caption;
    private final String belongEntry;
    private final boolean mustInput;
    private boolean visible = true;
    private String flexFieldType;

    protected Element(String name, String caption, String belongEntry, boolean mustInput) {
        this.name = name;
        this.caption = caption;
        this.belongEntry = belongEntry;
        this.mustInput = mustInput;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getBelongEntry() {
        return belongEntry;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getFlexFieldType() {
        return flexFieldType;
    }

    public void setFlexFieldType(String flexFieldType) {
        this.flexFieldType = flexFieldType;
    }

    /** The control that shows the field on the view. */
    public abstract Control getControl(IFormView view);
}
