/*
 * A constant entered in the constant dialog: its data type, the value (for base and assistant data
 * the record id, for a list of texts a JSON array), a readable name, and the base data entity or
 * assistant data group it belongs to. Passed between forms as JSON.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

public class ConstantValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private DataValueTypeEnum dataType;
    private Object value;
    private String name;
    private String baseProp;
    private Long assistProp;

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseProp() {
        return baseProp;
    }

    public void setBaseProp(String baseProp) {
        this.baseProp = baseProp;
    }

    public Long getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(Long assistProp) {
        this.assistProp = assistProp;
    }
}
