/* Stand-in for the host platform: a common filter column of a list's filter panel; it may offer combo items and one default value. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    public void setDefaultValue(String value) {
        getDefaultValues().clear();
        if (value != null && !value.isEmpty()) {
            getDefaultValues().add(value);
        }
    }
}
