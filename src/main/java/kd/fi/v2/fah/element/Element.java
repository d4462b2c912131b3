/*
 * One column of a grid that a form builds at run time. An element knows its key, caption, the
 * entry it belongs to and whether it is visible, enabled and required; it adds its property to the
 * entry's type (registerEntryProp) and creates the control that edits it (getControl). Elements
 * are cached in the page cache between requests, so they are serializable.
 */
package kd.fi.v2.fah.element;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String caption;
    private final String belongEntry;
    private boolean mustInput;
    private boolean enabled = true;
    private boolean visible = true;
    private String flexFieldType;

    protected Element(String name, String caption, String belongEntry) {
        this.name = name;
        this.caption = caption;
        this.belongEntry = belongEntry;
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

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** "2" marks a column that shows a flex (condition) field. */
    public String getFlexFieldType() {
        return flexFieldType;
    }

    public void setFlexFieldType(String flexFieldType) {
        this.flexFieldType = flexFieldType;
    }

    /** The kind of column, as sent in the grid's metadata. */
    protected abstract String getType();

    /** The property that holds the column's value, or null for a column without a value. */
    protected abstract DynamicProperty createProperty();

    /** A new, unbound control of the column's kind. */
    protected abstract Control createControl();

    /** Adds the column's property to the entry type. */
    public void registerProperty(EntryType entryType) {
        DynamicProperty p = createProperty();
        if (p == null) {
            return;
        }
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(mustInput);
        }
        entryType.addProperty(p);
    }

    /** The control of the column, bound to the view. */
    public Control getControl(IFormView view) {
        Control control = createControl();
        control.setKey(name);
        control.setView(view);
        return control;
    }

    /** The column as it is described in the grid's metadata. */
    public String describe() {
        return name + ":" + getType() + (visible ? "" : ":hidden") + (enabled ? "" : ":locked") + (mustInput ? ":required" : "");
    }
}
