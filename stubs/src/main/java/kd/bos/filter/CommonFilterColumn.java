/* Stand-in for the host platform: a column of the common filter panel. */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private java.util.List<kd.bos.form.field.ComboItem> comboItems = new java.util.ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    /** The values the column offers. */
    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
