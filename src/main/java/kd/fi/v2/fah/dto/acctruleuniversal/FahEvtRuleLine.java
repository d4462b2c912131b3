/*
 * One event line of an event rule in a universal rule: its line type, the branch ids of the
 * settings of its original and preset amounts and their currencies, its generation condition, the
 * business dimension group with the dimensions' values keyed by flex field, and the relations to
 * other event rules that carry its values.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;

/**
 * Serializable, so a line can travel inside the universal rule DTO;
 * FahAcctRuleUniversalDTO.getBizDim finds a line by its index in its rule's line list, so the
 * position of a line in that list matters as well as evtSeq.
 */
public class FahEvtRuleLine implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Line sequence within the rule; copy keeps it unchanged, while the line id is drawn anew.
     */
    private int evtSeq;
    /**
     * Row id of the line; copy never reuses it but takes a fresh id from DB.genLongId for table
     * t_fah_evtline_gen_rule.
     */
    private Long evtLineId;
    private Long lineType;
    /**
     * A plain flag: copy takes it as it is, with no branch id behind it.
     */
    private boolean needSkipZeroAmt;
    /**
     * Each of these ten amount and currency fields holds a Long id that copy passes through
     * DynFieldCopier.copy with the target rule id; clearAmountRelatedData sets all ten to 0L, not
     * null.
     */
    private Long amountOriginal;
    private Long amount1;
    private Long amount2;
    private Long amount3;
    private Long amount4;
    private Long currencyOriginal;
    private Long currency1;
    private Long currency2;
    private Long currency3;
    private Long currency4;
    /**
     * Also passed through DynFieldCopier.copy on copy, but clearAmountRelatedData leaves it alone.
     */
    private Long entryCondition;
    /**
     * Copied unchanged, not passed through DynFieldCopier.
     */
    private Long bizDimGrpId;
    private String relation;
    /**
     * copy gives the new line its own list, but the list holds the same EvtRuleRelationDetailsDto
     * objects, so editing an element shows in both lines.
     */
    private List<EvtRuleRelationDetailsDto> relationDetailsDtoList = new ArrayList<>();
    /**
     * Keyed by flex field in insertion order; a second dimension with the same flex field replaces
     * the first and keeps the first one's position.
     */
    private LinkedHashMap<String, FahEvtLineBizDim> bizDimGrp = new LinkedHashMap<>();

    public int getEvtSeq() {
        return evtSeq;
    }

    public void setEvtSeq(int evtSeq) {
        this.evtSeq = evtSeq;
    }

    public Long getEvtLineId() {
        return evtLineId;
    }

    public void setEvtLineId(Long evtLineId) {
        this.evtLineId = evtLineId;
    }

    public Long getLineType() {
        return lineType;
    }

    public void setLineType(Long lineType) {
        this.lineType = lineType;
    }

    public boolean isNeedSkipZeroAmt() {
        return needSkipZeroAmt;
    }

    public void setNeedSkipZeroAmt(boolean needSkipZeroAmt) {
        this.needSkipZeroAmt = needSkipZeroAmt;
    }

    public Long getAmountOriginal() {
        return amountOriginal;
    }

    public void setAmountOriginal(Long amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    public Long getAmount1() {
        return amount1;
    }

    public void setAmount1(Long amount1) {
        this.amount1 = amount1;
    }

    public Long getAmount2() {
        return amount2;
    }

    public void setAmount2(Long amount2) {
        this.amount2 = amount2;
    }

    public Long getAmount3() {
        return amount3;
    }

    public void setAmount3(Long amount3) {
        this.amount3 = amount3;
    }

    public Long getAmount4() {
        return amount4;
    }

    public void setAmount4(Long amount4) {
        this.amount4 = amount4;
    }

    public Long getCurrencyOriginal() {
        return currencyOriginal;
    }

    public void setCurrencyOriginal(Long currencyOriginal) {
        this.currencyOriginal = currencyOriginal;
    }

    public Long getCurrency1() {
        return currency1;
    }

    public void setCurrency1(Long currency1) {
        this.currency1 = currency1;
    }

    public Long getCurrency2() {
        return currency2;
    }

    public void setCurrency2(Long currency2) {
        this.currency2 = currency2;
    }

    public Long getCurrency3() {
        return currency3;
    }

    public void setCurrency3(Long currency3) {
        this.currency3 = currency3;
    }

    public Long getCurrency4() {
        return currency4;
    }

    public void setCurrency4(Long currency4) {
        this.currency4 = currency4;
    }

    public Long getEntryCondition() {
        return entryCondition;
    }

    public void setEntryCondition(Long entryCondition) {
        this.entryCondition = entryCondition;
    }

    public Long getBizDimGrpId() {
        return bizDimGrpId;
    }

    public void setBizDimGrpId(Long bizDimGrpId) {
        this.bizDimGrpId = bizDimGrpId;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public List<EvtRuleRelationDetailsDto> getRelationDetailsDtoList() {
        return relationDetailsDtoList;
    }

    public void setRelationDetailsDtoList(List<EvtRuleRelationDetailsDto> relationDetailsDtoList) {
        this.relationDetailsDtoList = relationDetailsDtoList;
    }

    /**
     * Returns the live map, so callers that change it change this line.
     */
    public LinkedHashMap<String, FahEvtLineBizDim> getBizDimGrp() {
        return bizDimGrp;
    }

    public void setBizDimGrp(LinkedHashMap<String, FahEvtLineBizDim> bizDimGrp) {
        this.bizDimGrp = bizDimGrp;
    }

    public FahEvtRuleLine() {
    }

    /**
     * Every other field keeps its default: null ids, false flag, empty relation list and dimension
     * group.
     */
    public FahEvtRuleLine(int evtSeq) {
        this.evtSeq = evtSeq;
    }

    /** Adds a dimension of the line's group under its flex field. */
    public void addBizDimGrp(FahEvtLineBizDim bizDim) {
        // The key is taken from the dimension at the time of the call; changing its flex field
        // later does not move it in the map.
        bizDimGrp.put(bizDim.getFlexFiled(), bizDim);
    }

    /** Drops the amount and currency settings, which the line's source entry decides. */
    public void clearAmountRelatedData() {
        // Only the ten amount and currency fields change; entryCondition, the dimensions and
        // relations stay, and after this call copy passes 0L for each to DynFieldCopier.
        amountOriginal = 0L;
        amount1 = 0L;
        amount2 = 0L;
        amount3 = 0L;
        amount4 = 0L;
        currencyOriginal = 0L;
        currency1 = 0L;
        currency2 = 0L;
        currency3 = 0L;
        currency4 = 0L;
    }

    /** A copy of the line for another rule, with its settings copied under new branch ids of that rule. */
    public FahEvtRuleLine copy(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long ruleId) {
        // The new line keeps this line's sequence, so both report the same evtSeq.
        FahEvtRuleLine line = new FahEvtRuleLine(evtSeq);
        // Each call draws a new id, so copying one line twice gives two lines with different ids.
        line.evtLineId = kd.bos.db.DB.genLongId("t_fah_evtline_gen_rule");
        line.lineType = lineType;
        line.needSkipZeroAmt = needSkipZeroAmt;
        // The same dynFieldData map and target ruleId go to each call, so whatever DynFieldCopier
        // adds to the map lands in the one map the caller passed.
        line.amountOriginal = DynFieldCopier.copy(dynFieldData, amountOriginal, ruleId);
        line.amount1 = DynFieldCopier.copy(dynFieldData, amount1, ruleId);
        line.amount2 = DynFieldCopier.copy(dynFieldData, amount2, ruleId);
        line.amount3 = DynFieldCopier.copy(dynFieldData, amount3, ruleId);
        line.amount4 = DynFieldCopier.copy(dynFieldData, amount4, ruleId);
        line.currencyOriginal = DynFieldCopier.copy(dynFieldData, currencyOriginal, ruleId);
        line.currency1 = DynFieldCopier.copy(dynFieldData, currency1, ruleId);
        line.currency2 = DynFieldCopier.copy(dynFieldData, currency2, ruleId);
        line.currency3 = DynFieldCopier.copy(dynFieldData, currency3, ruleId);
        line.currency4 = DynFieldCopier.copy(dynFieldData, currency4, ruleId);
        line.entryCondition = DynFieldCopier.copy(dynFieldData, entryCondition, ruleId);
        line.bizDimGrpId = bizDimGrpId;
        line.relation = relation;
        line.relationDetailsDtoList = new ArrayList<>(relationDetailsDtoList);
        // Iterating values() follows the group's insertion order, and addBizDimGrp re-keys each
        // copy by its flex field, so the copy's group has the same keys in the same order.
        for (FahEvtLineBizDim bizDim : bizDimGrp.values()) {
            FahEvtLineBizDim copy = bizDim.copy();
            // FahEvtLineBizDim.copy takes all eight fields as they are; only customValId is then
            // replaced by what DynFieldCopier returns, while sysPresetValId stays the source's id.
            copy.setCustomValId(DynFieldCopier.copy(dynFieldData, bizDim.getCustomValId(), ruleId));
            line.addBizDimGrp(copy);
        }
        return line;
    }
}
