/* Stand-in for the host platform: the editor of a combo field; it keeps the items the plugin offers. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setComboItems", getKey() + ": " + comboItems);
        }
    }

    /** The combo field this editor shows, from the form's entity type. */
    public kd.bos.entity.property.ComboProp getDesenPropByEntry() {
        return (kd.bos.entity.property.ComboProp) getView().getModel().getProperty(getKey());
    }

    /** Shows the item as the field's chosen item (the model's value is set separately). */
    public void selectedStore(ComboItem item) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("selectedStore", getKey() + ": " + item);
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
