/*
 * One row of an accounting rule that references a condition setting: its kind (event line, account
 * header or account line), the event line type or account purpose of the row, and the keys of the
 * fields on it whose value comes from the condition.
 */
package kd.fi.v2.fah.dto.condition.ref;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class FahConditionRefRowDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private FahConditionRefRowFieldTypeEnum fieldType;
    private Long evtLineTypeId;
    private Long acctPPId;
    private Set<String> refFieldSet = new LinkedHashSet<>();

    public static FahConditionRefRowDetailInfo createEvtLineRow() {
        return create(FahConditionRefRowFieldTypeEnum.evtLine);
    }

    public static FahConditionRefRowDetailInfo createAcctHeadRow() {
        return create(FahConditionRefRowFieldTypeEnum.acctHead);
    }

    public static FahConditionRefRowDetailInfo createAcctLineRow() {
        return create(FahConditionRefRowFieldTypeEnum.acctLine);
    }

    private static FahConditionRefRowDetailInfo create(FahConditionRefRowFieldTypeEnum type) {
        FahConditionRefRowDetailInfo info = new FahConditionRefRowDetailInfo();
        info.setFieldType(type);
        return info;
    }

    public FahConditionRefRowFieldTypeEnum getFieldType() {
        return fieldType;
    }

    public void setFieldType(FahConditionRefRowFieldTypeEnum fieldType) {
        this.fieldType = fieldType;
    }

    public Long getEvtLineTypeId() {
        return evtLineTypeId;
    }

    public void setEvtLineTypeId(Long evtLineTypeId) {
        this.evtLineTypeId = evtLineTypeId;
    }

    public Long getAcctPPId() {
        return acctPPId;
    }

    public void setAcctPPId(Long acctPPId) {
        this.acctPPId = acctPPId;
    }

    public Set<String> getRefFieldSet() {
        return refFieldSet;
    }

    public void setRefFieldSet(Set<String> refFieldSet) {
        this.refFieldSet = refFieldSet;
    }
}
