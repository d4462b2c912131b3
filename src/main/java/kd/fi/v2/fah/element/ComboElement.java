/*
 * A drop-down column whose items are those of a combo field of another entity (itemsEntity,
 * itemsField), with a default value.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ComboElement extends Element {
    private static final long serialVersionUID = 1L;
    private final String itemsEntity;
    private final String itemsField;
    private final String defaultValue;

    public ComboElement(String name, String caption, String belongEntry, String itemsEntity, String itemsField,
                        boolean mustInput, String defaultValue, boolean enabled) {
        super(name, caption, belongEntry);
        this.itemsEntity = itemsEntity;
        this.itemsField = itemsField;
        this.defaultValue = defaultValue;
        setMustInput(mustInput);
        setEnabled(enabled);
    }

    private List<ValueMapItem> items() {
        ComboProp source = (ComboProp) EntityMetadataCache.getDataEntityType(itemsEntity).getProperty(itemsField);
        return source.getComboItems();
    }

    @Override
    protected String getType() {
        return "combo(" + itemsEntity + "." + itemsField + ")";
    }

    @Override
    protected DynamicProperty createProperty() {
        ComboProp p = new ComboProp();
        p.setComboItems(new ArrayList<>(items()));
        p.setDefaultValue(defaultValue);
        return p;
    }

    @Override
    protected Control createControl() {
        ComboEdit edit = new ComboEdit();
        List<ComboItem> comboItems = new ArrayList<>();
        for (ValueMapItem item : items()) {
            comboItems.add(new ComboItem(item.getName(), item.getValue()));
        }
        edit.setComboItems(comboItems);
        return edit;
    }
}
