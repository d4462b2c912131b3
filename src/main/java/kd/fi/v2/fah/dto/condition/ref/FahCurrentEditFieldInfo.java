/*
 * The field of an accounting rule page that is being edited when a condition setting is picked:
 * the source bill type and event rule of the page, where the field sits (event line, account
 * header or account line, with the line sequence, event line type and account purpose as text),
 * and the field key. The reference check leaves this field out, since it is the one being changed.
 * Passed to the condition list as JSON.
 */
package kd.fi.v2.fah.dto.condition.ref;

import java.io.Serializable;

public class FahCurrentEditFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private FahConditionRefRowFieldTypeEnum fieldTypeEnum;
    private String billType;
    private String evtRuleId;
    private String lineSeq;
    private String evtLineTypeId;
    private String acctPPId;
    private String currentField;

    public FahConditionRefRowFieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public void setFieldTypeEnum(FahConditionRefRowFieldTypeEnum fieldTypeEnum) {
        this.fieldTypeEnum = fieldTypeEnum;
    }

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

    public String getCurrentField() {
        return currentField;
    }

    public void setCurrentField(String currentField) {
        this.currentField = currentField;
    }
}
