/*
 * The accounting rule of one accounting purpose under an event rule: its group and public info
 * ids, the branch ids of the header settings (voucher type, creator, attachment, reference
 * information, extend field, accounting org mapping), the merge rule and the accounting lines.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

/**
 * Most Long fields here are branch ids, used as keys of the dynamic extract field map that copy
 * receives; acctPurposeId, acctGroupId, acctPublicInfoId and groupMergeRule are not used that way.
 */
public class FahAcctRuleDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long acctPurposeId;
    private Long acctGroupId;
    private Long acctPublicInfoId;
    private String acctOrgType;
    private String acctPurposeNote;
    /**
     * Passed to a copy as the same value, not through DynFieldCopier, so a copied rule refers to
     * the same merge rule as the original.
     */
    private Long groupMergeRule;
    /**
     * This field and the five below it are the header branch ids. After copy, each one holds
     * either the branch id of a fresh copy of its setting or 0 when the original had none.
     */
    private Long voucherType;
    private Long vchCreator;
    private Long attachment;
    private Long referenceInformation;
    private Long extendField;
    private Long acctOrgMappingId;
    /**
     * Kept in insertion order; addRuleLine(int, ...) lets a caller place a line before existing
     * ones.
     */
    private List<FahAcctRuleLine> ruleLines = new ArrayList<>();

    public Long getAcctPurposeId() {
        return acctPurposeId;
    }

    public void setAcctPurposeId(Long acctPurposeId) {
        this.acctPurposeId = acctPurposeId;
    }

    public Long getAcctGroupId() {
        return acctGroupId;
    }

    public void setAcctGroupId(Long acctGroupId) {
        this.acctGroupId = acctGroupId;
    }

    public Long getAcctPublicInfoId() {
        return acctPublicInfoId;
    }

    public void setAcctPublicInfoId(Long acctPublicInfoId) {
        this.acctPublicInfoId = acctPublicInfoId;
    }

    public String getAcctOrgType() {
        return acctOrgType;
    }

    public void setAcctOrgType(String acctOrgType) {
        this.acctOrgType = acctOrgType;
    }

    public String getAcctPurposeNote() {
        return acctPurposeNote;
    }

    public void setAcctPurposeNote(String acctPurposeNote) {
        this.acctPurposeNote = acctPurposeNote;
    }

    public Long getGroupMergeRule() {
        return groupMergeRule;
    }

    public void setGroupMergeRule(Long groupMergeRule) {
        this.groupMergeRule = groupMergeRule;
    }

    public Long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(Long voucherType) {
        this.voucherType = voucherType;
    }

    public Long getVchCreator() {
        return vchCreator;
    }

    public void setVchCreator(Long vchCreator) {
        this.vchCreator = vchCreator;
    }

    public Long getAttachment() {
        return attachment;
    }

    public void setAttachment(Long attachment) {
        this.attachment = attachment;
    }

    public Long getReferenceInformation() {
        return referenceInformation;
    }

    public void setReferenceInformation(Long referenceInformation) {
        this.referenceInformation = referenceInformation;
    }

    public Long getExtendField() {
        return extendField;
    }

    public void setExtendField(Long extendField) {
        this.extendField = extendField;
    }

    public Long getAcctOrgMappingId() {
        return acctOrgMappingId;
    }

    public void setAcctOrgMappingId(Long acctOrgMappingId) {
        this.acctOrgMappingId = acctOrgMappingId;
    }

    public List<FahAcctRuleLine> getRuleLines() {
        return ruleLines;
    }

    public void setRuleLines(List<FahAcctRuleLine> ruleLines) {
        this.ruleLines = ruleLines;
    }

    public void addRuleLine(FahAcctRuleLine line) {
        ruleLines.add(line);
    }

    /** Inserts an accounting line at a position. */
    public void addRuleLine(int index, FahAcctRuleLine line) {
        // List.add throws IndexOutOfBoundsException when index is below 0 or above the size; an
        // index equal to the size appends the line.
        ruleLines.add(index, line);
    }

    /** A copy for another accounting rule (ruleId), with new ids and its settings copied under new branch ids. */
    public FahAcctRuleDetailInfo copy(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long ruleId) {
        FahAcctRuleDetailInfo copy = new FahAcctRuleDetailInfo();
        copy.acctPurposeId = acctPurposeId;
        // New group and public info ids are drawn so the copy does not share those rows with the
        // original.
        copy.acctGroupId = DB.genLongId("t_fah_evt_acctgroup");
        copy.acctPublicInfoId = DB.genLongId("t_fah_evt_acctPublicInfo");
        copy.acctOrgType = acctOrgType;
        copy.acctPurposeNote = acctPurposeNote;
        copy.groupMergeRule = groupMergeRule;
        // A null or unknown branch id becomes 0L. For example, when voucherType is 1001 and its
        // setting has two value sets, both get new ids and the new ruleId, and the copy's
        // voucherType becomes the first value set's new id.
        copy.voucherType = DynFieldCopier.copy(dynFieldData, voucherType, ruleId);
        copy.vchCreator = DynFieldCopier.copy(dynFieldData, vchCreator, ruleId);
        copy.attachment = DynFieldCopier.copy(dynFieldData, attachment, ruleId);
        copy.referenceInformation = DynFieldCopier.copy(dynFieldData, referenceInformation, ruleId);
        copy.extendField = DynFieldCopier.copy(dynFieldData, extendField, ruleId);
        copy.acctOrgMappingId = DynFieldCopier.copy(dynFieldData, acctOrgMappingId, ruleId);
        // Lines are copied in their current order with the same ruleId, so their acctSeq values
        // and their pairing with event lines carry over.
        for (FahAcctRuleLine line : ruleLines) {
            copy.ruleLines.add(line.copy(dynFieldData, ruleId));
        }
        return copy;
    }
}
