/*
 * A field of a ledger data structure that can be summarised: its structure entry id, name, data
 * type and source kind.
 */
package kd.fi.v2.fah.dto.vla;

import java.io.Serializable;

public class FahVlaStrucMergeField implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long fieldId;
    private String fieldName;
    private String fieldType;
    private Object fieldSrc;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Object getFieldSrc() {
        return fieldSrc;
    }

    public void setFieldSrc(Object fieldSrc) {
        this.fieldSrc = fieldSrc;
    }
}
