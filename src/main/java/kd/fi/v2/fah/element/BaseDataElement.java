/*
 * A base data field added at run time: the entity it references and the property it shows.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * newProperty and getControl build a new property and a new control on every call, so no state is
 * cached between them.
 */
public class BaseDataElement extends FieldElement {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;
    private final boolean multiSelect;
    /**
     * Defaults to "name". newProperty reads this value when it runs, so a setDisplayProp call made
     * after the property is built does not reach that property.
     */
    private String displayProp = "name";

    public BaseDataElement(String name, String caption, String baseEntityId, String belongEntry, boolean mustInput,
                           boolean multiSelect) {
        super(name, caption, belongEntry, mustInput);
        this.baseEntityId = baseEntityId;
        this.multiSelect = multiSelect;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    @Override
    protected DynamicProperty newProperty() {
        // Only the referenced entity and the display property are set on the property here.
        BasedataProp property = new BasedataProp();
        property.setBaseEntityId(baseEntityId);
        property.setDisplayProp(displayProp);
        return property;
    }

    @Override
    public Control getControl(IFormView view) {
        // Returns a new BasedataEdit each time the view asks, so nothing configured on an earlier
        // control carries over.
        return new BasedataEdit();
    }
}
