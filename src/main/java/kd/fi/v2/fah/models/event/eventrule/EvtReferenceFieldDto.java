/*
 * A reference field: a named expression over the fields of a source bill and entry, which value
 * settings can use by its id.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

public class EvtReferenceFieldDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String fieldName;
    private String srcBillType;
    private String srcBillEntry;
    private String customValue;
    private Long dynExtFldValSetId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcBillEntry() {
        return srcBillEntry;
    }

    public void setSrcBillEntry(String srcBillEntry) {
        this.srcBillEntry = srcBillEntry;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public Long getDynExtFldValSetId() {
        return dynExtFldValSetId;
    }

    public void setDynExtFldValSetId(Long dynExtFldValSetId) {
        this.dynExtFldValSetId = dynExtFldValSetId;
    }
}
