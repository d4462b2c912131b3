/*
 * One business dimension of an event line's dimension group: the dimension (ai_asstacttype), its
 * flex field, where its values come from (data type 1: a base data entity, 2: an assistant data
 * type, 3 and 4: text or number), and the branch id of the setting that gives the line's value.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;

public class FahEvtLineBizDim implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long bizDimId;
    private String flexFiled;
    private String dataType;
    private String valueSource;
    private String assistantType;
    private Long customValId;
    private Long sysPresetValId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBizDimId() {
        return bizDimId;
    }

    public void setBizDimId(Long bizDimId) {
        this.bizDimId = bizDimId;
    }

    public String getFlexFiled() {
        return flexFiled;
    }

    public void setFlexFiled(String flexFiled) {
        this.flexFiled = flexFiled;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getAssistantType() {
        return assistantType;
    }

    public void setAssistantType(String assistantType) {
        this.assistantType = assistantType;
    }

    public Long getCustomValId() {
        return customValId;
    }

    public void setCustomValId(Long customValId) {
        this.customValId = customValId;
    }

    public Long getSysPresetValId() {
        return sysPresetValId;
    }

    public void setSysPresetValId(Long sysPresetValId) {
        this.sysPresetValId = sysPresetValId;
    }

    public FahEvtLineBizDim copy() {
        FahEvtLineBizDim copy = new FahEvtLineBizDim();
        copy.id = id;
        copy.bizDimId = bizDimId;
        copy.flexFiled = flexFiled;
        copy.dataType = dataType;
        copy.valueSource = valueSource;
        copy.assistantType = assistantType;
        copy.customValId = customValId;
        copy.sysPresetValId = sysPresetValId;
        return copy;
    }
}
