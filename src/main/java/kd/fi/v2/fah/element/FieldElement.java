/*
 * A field (not an entry) added at run time: it brings its own entry property, which is not
 * stored in the entry's table.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class FieldElement extends Element {
    private static final long serialVersionUID = 1L;

    protected FieldElement(String name, String caption, String belongEntry, boolean mustInput) {
        super(name, caption, belongEntry, mustInput);
    }

    /** The entry property of the field. */
    public DynamicProperty createProperty() {
        DynamicProperty property = newProperty();
        property.setName(getName());
        property.setDisplayName(new LocaleString(getCaption()));
        return property;
    }

    protected abstract DynamicProperty newProperty();
}
