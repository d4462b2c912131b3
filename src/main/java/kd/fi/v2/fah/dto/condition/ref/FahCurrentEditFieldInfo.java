/*
 * The rule field being set when a condition setting is picked, so that the reference check can
 * leave out the reference it is about to replace: bill type, event rule, field, row kind, line
 * sequence, line type and accounting purpose, passed between pages as JSON.
 */
package kd.fi.v2.fah.dto.condition.ref;

import java.io.Serializable;

public class FahCurrentEditFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billType;
    private String evtRuleId;
    private String currentField;
    private FahConditionRefRowFieldTypeEnum fieldTypeEnum;
    private String lineSeq;
    private String evtLineTypeId;
    private String acctPPId;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getEvtRuleId() {
        return evtRuleId;
    }

    public void setEvtRuleId(String evtRuleId) {
        this.evtRuleId = evtRuleId;
    }

    public String getCurrentField() {
        return currentField;
    }

    public void setCurrentField(String currentField) {
        this.currentField = currentField;
    }

    public FahConditionRefRowFieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public void setFieldTypeEnum(FahConditionRefRowFieldTypeEnum fieldTypeEnum) {
        this.fieldTypeEnum = fieldTypeEnum;
    }

    public String getLineSeq() {
        return lineSeq;
    }

    public void setLineSeq(String lineSeq) {
        this.lineSeq = lineSeq;
    }

    public String getEvtLineTypeId() {
        return evtLineTypeId;
    }

    public void setEvtLineTypeId(String evtLineTypeId) {
        this.evtLineTypeId = evtLineTypeId;
    }

    public String getAcctPPId() {
        return acctPPId;
    }

    public void setAcctPPId(String acctPPId) {
        this.acctPPId = acctPPId;
    }
}
