/*
 * One value set of a dynamic extract field: how the value is got (getValueType) and the data that way
 * needs: a constant (JSON of ConstantValue, with its typed copy in textValue, refPropValue or
 * dateValue), a source field path (textValue, shown as showName), an expression (JSON), a mapping
 * (mapping group, its entries and the default when mapping fails), a reference field, a condition
 * setting id, a preset system field or a relation. It belongs to a rule (ruleId) and a branch of
 * that rule (branch id in DynamicExtractFieldValueSetData, branchSeq inside it); filterRule names
 * the target field it fills and groupSeq its group. Stored as one row of t_fah_dynextfld_valset
 * with its mapping entries in t_fah_dynextfld_mapen.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;

public class DynamicExtractFieldValueSet implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long ruleId;
    private int branchSeq;
    private int groupSeq;
    private String filterRule;
    private DynamicExtractFieldCfg dynExtFieldCfg;
    private ExtractTypeEnum getValueType;
    private DataValueTypeEnum outputDataType;
    private String textValue;
    private String showName;
    private String constantValue;
    private String expressionValue;
    private Long refPropValue;
    private Date dateValue;
    private String baseProp;
    private Long assistProp;
    private Long asstActId;
    private Long comAssistGrpId;
    private Long mappingGroupId;
    private boolean enableMapFailedDef;
    private String mapFailedDefVal;
    private String billType;
    private List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public int getBranchSeq() {
        return branchSeq;
    }

    public void setBranchSeq(int branchSeq) {
        this.branchSeq = branchSeq;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }

    public DynamicExtractFieldCfg getDynExtFieldCfg() {
        return dynExtFieldCfg;
    }

    public void setDynExtFieldCfg(DynamicExtractFieldCfg dynExtFieldCfg) {
        this.dynExtFieldCfg = dynExtFieldCfg;
    }

    public ExtractTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(ExtractTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public DataValueTypeEnum getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(DataValueTypeEnum outputDataType) {
        this.outputDataType = outputDataType;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(String constantValue) {
        this.constantValue = constantValue;
    }

    public String getExpressionValue() {
        return expressionValue;
    }

    public void setExpressionValue(String expressionValue) {
        this.expressionValue = expressionValue;
    }

    public Long getRefPropValue() {
        return refPropValue;
    }

    public void setRefPropValue(Long refPropValue) {
        this.refPropValue = refPropValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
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

    public Long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(Long asstActId) {
        this.asstActId = asstActId;
    }

    public Long getComAssistGrpId() {
        return comAssistGrpId;
    }

    public void setComAssistGrpId(Long comAssistGrpId) {
        this.comAssistGrpId = comAssistGrpId;
    }

    public Long getMappingGroupId() {
        return mappingGroupId;
    }

    public void setMappingGroupId(Long mappingGroupId) {
        this.mappingGroupId = mappingGroupId;
    }

    public boolean isEnableMapFailedDef() {
        return enableMapFailedDef;
    }

    public void setEnableMapFailedDef(boolean enableMapFailedDef) {
        this.enableMapFailedDef = enableMapFailedDef;
    }

    public String getMapFailedDefVal() {
        return mapFailedDefVal;
    }

    public void setMapFailedDefVal(String mapFailedDefVal) {
        this.mapFailedDefVal = mapFailedDefVal;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<DynamicExtractFieldValueSetEntry> getFieldValueSetEntry() {
        return fieldValueSetEntry;
    }

    public void setFieldValueSetEntry(List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry) {
        this.fieldValueSetEntry = fieldValueSetEntry;
    }

}
