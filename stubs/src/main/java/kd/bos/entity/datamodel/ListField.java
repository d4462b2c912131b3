/* Stand-in for the host platform: a column of a list: its key and the field path it shows. */
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;
    private String fieldName;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
