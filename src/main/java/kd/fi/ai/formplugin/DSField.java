/*
 * One factor column of a mapping type: the factor's data type ("0" base data, "1" assistant data
 * group), the entity number or group id it takes values from, the key of the generated column and
 * the column's display name.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.LocaleString;

public class DSField {
    private String dataType;
    private String entityId;
    private String fieldKey;
    private LocaleString fieldName;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
