/*
 * A drop-down field added at run time, offering the items of a combo field of another entity
 * (itemsEntity, itemsField; none when the form sets the control's items), with a default value;
 * an element that is not editable only shows its value.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ComboElement extends FieldElement {
    private static final long serialVersionUID = 1L;
    private final String itemsEntity;
    private final String itemsField;
    private final String defaultValue;
    private final boolean editable;

    public ComboElement(String name, String caption, String belongEntry, String itemsEntity, String itemsField,
                        boolean mustInput, String defaultValue, boolean editable) {
        super(name, caption, belongEntry, mustInput);
        this.itemsEntity = itemsEntity;
        this.itemsField = itemsField;
        this.defaultValue = defaultValue;
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    private List<ValueMapItem> items() {
        if (itemsEntity == null) {
            // items the form sets on the control itself
            return new ArrayList<>();
        }
        ComboProp source = (ComboProp) EntityMetadataCache.getDataEntityType(itemsEntity).getProperty(itemsField);
        return source.getComboItems();
    }

    @Override
    protected DynamicProperty newProperty() {
        ComboProp p = new ComboProp();
        p.setComboItems(new ArrayList<>(items()));
        p.setDefaultValue(defaultValue);
        return p;
    }

    @Override
    public Control getControl(IFormView view) {
        ComboEdit edit = new ComboEdit();
        List<ComboItem> comboItems = new ArrayList<>();
        for (ValueMapItem item : items()) {
            comboItems.add(new ComboItem(item.getName(), item.getValue()));
        }
        edit.setComboItems(comboItems);
        return edit;
    }
}
