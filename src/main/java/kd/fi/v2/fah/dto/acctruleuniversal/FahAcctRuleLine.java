/*
 * One accounting line of an accounting purpose in a universal rule: its debit or credit side, the
 * branch ids of the dynamic extract field settings that give its amount, currency, account,
 * dimensions and other values, and its merge and reverse flags. Its order (acctSeq) pairs it with
 * the event line of the same order.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;
import java.util.Map;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

/**
 * Each Long field from amountLocal down to comassist is a branch id into the dynamic extract field
 * map; null or 0 there means the line has no such setting.
 */
public class FahAcctRuleLine implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The position that pairs this line with the event line of the same order; the no-argument
     * constructor leaves it 0.
     */
    private int acctSeq;
    /**
     * Regenerated by copy, so a copied line never keeps the original's id.
     */
    private Long acctLineId;
    private String dc;
    private String cashflowitem;
    private String otherfield;
    /**
     * Defaults to true, so a line made by either constructor is merged unless a caller sets it to
     * false; copy carries over the current value.
     */
    private boolean needMerge = true;
    /**
     * Both reverse flags default to false and are copied as they are.
     */
    private boolean amountReverse;
    private boolean entryDcReverse;
    private String acctLineNote;
    /**
     * The amount setting; clearAmountRelatedData sets this field and the next two to 0L.
     */
    private Long amountLocal;
    private Long currencyLocal;
    private Long exchangeRate;
    private Long account;
    private Long assgrp;
    private Long summary;
    private Long cashflowItemId;
    private Long cashflowSupItemId;
    private Long cashflowItemAssgrpId;
    private Long quantity;
    private Long measurement;
    private Long unitprice;
    private Long biznumber;
    private Long expiredate;
    private Long ebizdate;
    private Long lineExtendField;
    private Long comassist;

    public int getAcctSeq() {
        return acctSeq;
    }

    public void setAcctSeq(int acctSeq) {
        this.acctSeq = acctSeq;
    }

    public Long getAcctLineId() {
        return acctLineId;
    }

    public void setAcctLineId(Long acctLineId) {
        this.acctLineId = acctLineId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getCashflowitem() {
        return cashflowitem;
    }

    public void setCashflowitem(String cashflowitem) {
        this.cashflowitem = cashflowitem;
    }

    public String getOtherfield() {
        return otherfield;
    }

    public void setOtherfield(String otherfield) {
        this.otherfield = otherfield;
    }

    public boolean isNeedMerge() {
        return needMerge;
    }

    public void setNeedMerge(boolean needMerge) {
        this.needMerge = needMerge;
    }

    public boolean isAmountReverse() {
        return amountReverse;
    }

    public void setAmountReverse(boolean amountReverse) {
        this.amountReverse = amountReverse;
    }

    public boolean isEntryDcReverse() {
        return entryDcReverse;
    }

    public void setEntryDcReverse(boolean entryDcReverse) {
        this.entryDcReverse = entryDcReverse;
    }

    public String getAcctLineNote() {
        return acctLineNote;
    }

    public void setAcctLineNote(String acctLineNote) {
        this.acctLineNote = acctLineNote;
    }

    public Long getAmountLocal() {
        return amountLocal;
    }

    public void setAmountLocal(Long amountLocal) {
        this.amountLocal = amountLocal;
    }

    public Long getCurrencyLocal() {
        return currencyLocal;
    }

    public void setCurrencyLocal(Long currencyLocal) {
        this.currencyLocal = currencyLocal;
    }

    public Long getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Long exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    public Long getSummary() {
        return summary;
    }

    public void setSummary(Long summary) {
        this.summary = summary;
    }

    public Long getCashflowItemId() {
        return cashflowItemId;
    }

    public void setCashflowItemId(Long cashflowItemId) {
        this.cashflowItemId = cashflowItemId;
    }

    public Long getCashflowSupItemId() {
        return cashflowSupItemId;
    }

    public void setCashflowSupItemId(Long cashflowSupItemId) {
        this.cashflowSupItemId = cashflowSupItemId;
    }

    public Long getCashflowItemAssgrpId() {
        return cashflowItemAssgrpId;
    }

    public void setCashflowItemAssgrpId(Long cashflowItemAssgrpId) {
        this.cashflowItemAssgrpId = cashflowItemAssgrpId;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public Long getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Long measurement) {
        this.measurement = measurement;
    }

    public Long getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(Long unitprice) {
        this.unitprice = unitprice;
    }

    public Long getBiznumber() {
        return biznumber;
    }

    public void setBiznumber(Long biznumber) {
        this.biznumber = biznumber;
    }

    public Long getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Long expiredate) {
        this.expiredate = expiredate;
    }

    public Long getEbizdate() {
        return ebizdate;
    }

    public void setEbizdate(Long ebizdate) {
        this.ebizdate = ebizdate;
    }

    public Long getLineExtendField() {
        return lineExtendField;
    }

    public void setLineExtendField(Long lineExtendField) {
        this.lineExtendField = lineExtendField;
    }

    public Long getComassist() {
        return comassist;
    }

    public void setComassist(Long comassist) {
        this.comassist = comassist;
    }

    public FahAcctRuleLine() {
    }

    /**
     * Used by copy, so a copied line starts with the same acctSeq as its source.
     */
    public FahAcctRuleLine(int acctSeq) {
        this.acctSeq = acctSeq;
    }

    /** Drops the settings that follow from the line's amount: amount, currency and exchange rate. */
    public void clearAmountRelatedData() {
        // Only the references are dropped: the settings themselves stay in any dynamic field map
        // that holds them. Because the value is 0L and not null, a later copy looks up key 0 and
        // yields 0L unless a setting is stored under 0.
        amountLocal = 0L;
        currencyLocal = 0L;
        exchangeRate = 0L;
    }

    /**
     * A copy of the line for another rule: each setting it refers to is copied in dynFieldData
     * under a new branch id of that rule, and the copy refers to the new ids.
     */
    public FahAcctRuleLine copy(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long ruleId) {
        // Keeping acctSeq keeps the copy paired with the event line of the same order in the
        // copied event rule.
        FahAcctRuleLine line = new FahAcctRuleLine(acctSeq);
        // The string and boolean fields are taken over by value; only the id and the branch ids
        // below change.
        line.dc = dc;
        line.cashflowitem = cashflowitem;
        line.otherfield = otherfield;
        line.needMerge = needMerge;
        line.amountReverse = amountReverse;
        line.entryDcReverse = entryDcReverse;
        line.acctLineNote = acctLineNote;
        // A new id from the accounting line sequence, so the copy can be saved beside the
        // original.
        line.acctLineId = kd.bos.db.DB.genLongId("t_fah_evt_acctline");
        // Each call copies one setting on its own. When amountLocal is null or not in the map, the
        // copy gets 0L. When it points to a setting with value sets, each value set gets a new id
        // and ruleId, and the first new id becomes the branch id. A setting with no value sets
        // gets a freshly drawn id instead.
        line.amountLocal = DynFieldCopier.copy(dynFieldData, amountLocal, ruleId);
        line.currencyLocal = DynFieldCopier.copy(dynFieldData, currencyLocal, ruleId);
        line.exchangeRate = DynFieldCopier.copy(dynFieldData, exchangeRate, ruleId);
        // If two fields share one branch id, for example account and assgrp both 700, each call
        // makes its own copy, so the copied line refers to two separate settings.
        line.account = DynFieldCopier.copy(dynFieldData, account, ruleId);
        line.assgrp = DynFieldCopier.copy(dynFieldData, assgrp, ruleId);
        line.summary = DynFieldCopier.copy(dynFieldData, summary, ruleId);
        line.cashflowItemId = DynFieldCopier.copy(dynFieldData, cashflowItemId, ruleId);
        line.cashflowSupItemId = DynFieldCopier.copy(dynFieldData, cashflowSupItemId, ruleId);
        line.cashflowItemAssgrpId = DynFieldCopier.copy(dynFieldData, cashflowItemAssgrpId, ruleId);
        line.quantity = DynFieldCopier.copy(dynFieldData, quantity, ruleId);
        line.measurement = DynFieldCopier.copy(dynFieldData, measurement, ruleId);
        line.unitprice = DynFieldCopier.copy(dynFieldData, unitprice, ruleId);
        line.biznumber = DynFieldCopier.copy(dynFieldData, biznumber, ruleId);
        line.expiredate = DynFieldCopier.copy(dynFieldData, expiredate, ruleId);
        line.ebizdate = DynFieldCopier.copy(dynFieldData, ebizdate, ruleId);
        line.lineExtendField = DynFieldCopier.copy(dynFieldData, lineExtendField, ruleId);
        line.comassist = DynFieldCopier.copy(dynFieldData, comassist, ruleId);
        // The returned line is not added anywhere. The caller places it, as
        // FahAcctRuleDetailInfo.copy does, while its settings are already in dynFieldData.
        return line;
    }
}
