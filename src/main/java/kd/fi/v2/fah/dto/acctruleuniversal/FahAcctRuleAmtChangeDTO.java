/*
 * An original amount change on a rule row that waits for the user's confirmation: the old
 * setting's id, the new setting with its text, and the row.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

/**
 * Implements Serializable, so every object it holds, amtDynData included, must itself be
 * serializable when the DTO is serialized.
 */
public class FahAcctRuleAmtChangeDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The id of the setting the change replaces. The no-argument constructor leaves it null, as it
     * does the other object fields.
     */
    private Long amtDynId;
    private String amtDesc;
    private DynamicExtractFieldValueSetData amtDynData;
    /**
     * The index of the affected rule row; the no-argument constructor leaves it 0, the same value
     * as the first row.
     */
    private int rowIdx;

    public FahAcctRuleAmtChangeDTO() {
    }

    /**
     * Stores the given references as they are: amtDynData is not copied, so later changes to that
     * object show through this DTO.
     */
    public FahAcctRuleAmtChangeDTO(Long amtDynId, String amtDesc, DynamicExtractFieldValueSetData amtDynData, int rowIdx) {
        this.amtDynId = amtDynId;
        this.amtDesc = amtDesc;
        this.amtDynData = amtDynData;
        this.rowIdx = rowIdx;
    }

    public Long getAmtDynId() {
        return amtDynId;
    }

    public void setAmtDynId(Long amtDynId) {
        this.amtDynId = amtDynId;
    }

    public String getAmtDesc() {
        return amtDesc;
    }

    public void setAmtDesc(String amtDesc) {
        this.amtDesc = amtDesc;
    }

    public DynamicExtractFieldValueSetData getAmtDynData() {
        return amtDynData;
    }

    public void setAmtDynData(DynamicExtractFieldValueSetData amtDynData) {
        this.amtDynData = amtDynData;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }
}
