/*
 * A business assist item type (ai_asstacttype) as a flex field of business vouchers uses it: its
 * number and header name, the data type of its values ("1" base data of the valuesource entity,
 * "2" assistant data, else plain text), the assistant type and which property shows a value
 * ("1" number, "3" number:name, else name).
 */
package kd.fi.ai;

import java.io.Serializable;

public class BizAsstacttype implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String headName;
    private String flexfiled;
    private String datatype;
    private String valuesource;
    private Long assistanttype;
    private String displayproperty;
    /** The objects the item's values name, by id (base data or assistant data), once loaded. */
    private java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> dataSouceMap = new java.util.HashMap<>();

    public java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> getDataSouceMap() {
        return dataSouceMap;
    }

    public void setDataSouceMap(java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> dataSouceMap) {
        this.dataSouceMap = dataSouceMap;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeadName() {
        return headName;
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public String getFlexfiled() {
        return flexfiled;
    }

    public void setFlexfiled(String flexfiled) {
        this.flexfiled = flexfiled;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    public String getDisplayproperty() {
        return displayproperty;
    }

    public void setDisplayproperty(String displayproperty) {
        this.displayproperty = displayproperty;
    }
}
