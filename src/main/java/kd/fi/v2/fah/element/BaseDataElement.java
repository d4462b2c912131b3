/*
 * A base data column whose values are records of a base entity, picked in an F7 lookup.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

public class BaseDataElement extends Element {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public BaseDataElement(String name, String caption, String baseEntityId, String belongEntry, boolean mustInput,
                           boolean enabled) {
        super(name, caption, belongEntry);
        this.baseEntityId = baseEntityId;
        setMustInput(mustInput);
        setEnabled(enabled);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    protected String getType() {
        return "basedata(" + baseEntityId + ")";
    }

    @Override
    protected DynamicProperty createProperty() {
        BasedataProp p = new BasedataProp();
        p.setBaseEntityId(baseEntityId);
        return p;
    }

    @Override
    protected Control createControl() {
        return new BasedataEdit();
    }
}
