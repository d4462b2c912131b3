/* Stand-in for the host platform: a column of a list's filter panel, named by its field path. */
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private final java.util.List<Object> defaultValues = new java.util.ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValues.isEmpty() ? null : defaultValues.get(0);
    }

    public void setDefaultValue(Object defaultValue) {
        defaultValues.clear();
        if (defaultValue != null && !"".equals(defaultValue)) {
            defaultValues.add(defaultValue);
        }
    }

    /** The column's default values; the list filters by them when it opens. */
    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }
}
