/*
 * One way of getting a value in a dynamic extract field setting: its extract type and what that
 * type needs (a source field path in textValue, a constant, an expression in JSON, a base data id,
 * mapping entries), plus where it belongs (rule, branch and group order, common dimension group).
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * Holds one value set of a dynamic extract field setting as a plain mutable bean: every field is
 * read and written through its own getter and setter, with no checks and no logic between them.
 * The extract type and the text it needs are inherited from DynamicExtractFieldValueSetCommon, so
 * a complete value set is this object plus those two values. Only the mapping entry list starts
 * non-null. Reference fields start null and numbers and flags start at zero or false until
 * something sets them.
 */
public class DynamicExtractFieldValueSet extends DynamicExtractFieldValueSetCommon {
    private static final long serialVersionUID = 1L;
    /**
     * Kept apart from this object's own outputDataType, baseProp and assistProp; setting one never
     * changes the other.
     */
    private DynamicExtractFieldCfg dynExtFieldCfg;
    private DataValueTypeEnum outputDataType;
    private Long id;
    private Long ruleId;
    /**
     * Both order numbers are primitive ints, so a value set that was never given them reads as 0
     * rather than null.
     */
    private int branchSeq;
    private int groupSeq;
    private String constantValue;
    private String expressionValue;
    private Long refPropValue;
    private Date dateValue;
    private String showName;
    /**
     * Starts as an empty list, so the getter returns a list that can be added to straight away
     * rather than null.
     */
    private List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry = new ArrayList<>();
    private Long comAssistGrpId;
    private String baseProp;
    private Long assistProp;
    private Long asstActId;
    private String billType;
    private String filterRule;
    private Long mappingGroupId;
    /**
     * False by default; only when it is set does mapFailedDefVal become the value meant for a
     * mapping that finds no match.
     */
    private boolean enableMapFailedDef;
    private String mapFailedDefVal;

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

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    /**
     * Returns the list this object holds, so entries a caller adds or removes change this value
     * set itself.
     */
    public List<DynamicExtractFieldValueSetEntry> getFieldValueSetEntry() {
        return fieldValueSetEntry;
    }

    /**
     * Stores the given reference as it is, without copying; passing null makes the getter return
     * null too.
     */
    public void setFieldValueSetEntry(List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry) {
        this.fieldValueSetEntry = fieldValueSetEntry;
    }

    public Long getComAssistGrpId() {
        return comAssistGrpId;
    }

    public void setComAssistGrpId(Long comAssistGrpId) {
        this.comAssistGrpId = comAssistGrpId;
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

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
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

    /**
     * Has no link to mapFailedDefVal: turning the flag off leaves the stored default value in
     * place.
     */
    public void setEnableMapFailedDef(boolean enableMapFailedDef) {
        this.enableMapFailedDef = enableMapFailedDef;
    }

    public String getMapFailedDefVal() {
        return mapFailedDefVal;
    }

    public void setMapFailedDefVal(String mapFailedDefVal) {
        this.mapFailedDefVal = mapFailedDefVal;
    }

    public DynamicExtractFieldCfg getDynExtFieldCfg() {
        return dynExtFieldCfg;
    }

    /**
     * Only replaces the reference; outputDataType, baseProp and assistProp here are not refreshed
     * from the new configuration.
     */
    public void setDynExtFieldCfg(DynamicExtractFieldCfg dynExtFieldCfg) {
        this.dynExtFieldCfg = dynExtFieldCfg;
    }

    public DataValueTypeEnum getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(DataValueTypeEnum outputDataType) {
        this.outputDataType = outputDataType;
    }
}
