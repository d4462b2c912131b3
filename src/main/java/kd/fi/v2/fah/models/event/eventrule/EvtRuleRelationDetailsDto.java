/*
 * One relation of an event line to another event rule, whose values the line carries: the
 * related event rule and its bill type, how the two are related (relation type and value, the
 * sub-entry that links them) and the line type it applies to.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

public class EvtRuleRelationDetailsDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long eventRule;
    private String billType;
    private String relationType;
    private String relationVal;
    private Long subEntryId;
    private Long lineType;

    public Long getEventRule() {
        return eventRule;
    }

    public void setEventRule(Long eventRule) {
        this.eventRule = eventRule;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getRelationVal() {
        return relationVal;
    }

    public void setRelationVal(String relationVal) {
        this.relationVal = relationVal;
    }

    public Long getSubEntryId() {
        return subEntryId;
    }

    public void setSubEntryId(Long subEntryId) {
        this.subEntryId = subEntryId;
    }

    public Long getLineType() {
        return lineType;
    }

    public void setLineType(Long lineType) {
        this.lineType = lineType;
    }
}
