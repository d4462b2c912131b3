/*
 * One line of an accounting rule under an accounting purpose. Seq 0 is the header line: voucher
 * type, creator, attachment, reference information, extend field and group merge rule; it has no
 * event line. Lines 1 to N follow the rule grid, each tied to an event rule line and holding the
 * branch ids of its dynamic extract field settings (amount, currency, account, dimensions ...).
 */
package kd.fi.v2.fah.models.event.acctrule;

import java.io.Serializable;

/**
 * A mutable bean with no logic: every field is a wrapper type or String, so each can be null when
 * unset, and every getter and setter reads or writes its field directly.
 */
public class AcctInfo implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable after compatible field changes; changing it
     * makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Integer, not int: an unset seq is null, so telling the header line apart needs a null check
     * before comparing with 0.
     */
    private Integer seq;
    private Long acctGroupId;
    private Long acctOrg;
    private Long acctBook;
    /**
     * The fields from voucherType to groupmergerule are the header line's settings; nothing in
     * this class stops a grid line from setting them too.
     */
    private Long voucherType;
    private Long creator;
    private Long attachment;
    private Long referenceInformation;
    private Long extendField;
    private Long groupmergerule;
    /**
     * Links a grid line to its event rule line; the header line has none, so it stays null there.
     */
    private Long eventLineRuleId;
    /**
     * Kept as a free string; the class checks no allowed values.
     */
    private String acctDirection;
    /**
     * Boolean wrappers, like amountreverse and entrydcreverse: null here means not set, which is
     * distinct from false.
     */
    private Boolean isneedmerge;
    private Boolean amountreverse;
    private Boolean entrydcreverse;
    /**
     * Each Long from here down to ebizdate holds one setting's id; the class does not check that
     * the id exists, and null means the line has no such setting.
     */
    private Long amount;
    private Long currency;
    /**
     * Unlike the Long settings around it, this one is a free String, not an id; no format is
     * checked.
     */
    private String amtFieldPos;
    private Long exchangeRate;
    private Long account;
    private Long assGrp;
    private Long lineExtendField;
    private Long comAssist;
    private Long summary;
    private Long cashFlowItem;
    private Long cashFlowItemAssgrp;
    private Long cashFlowsupItem;
    private Long quantity;
    private Long measurement;
    private Long unitprice;
    private Long biznumber;
    private Long expiredate;
    private Long ebizdate;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getAcctGroupId() {
        return acctGroupId;
    }

    public void setAcctGroupId(Long acctGroupId) {
        this.acctGroupId = acctGroupId;
    }

    public Long getAcctOrg() {
        return acctOrg;
    }

    public void setAcctOrg(Long acctOrg) {
        this.acctOrg = acctOrg;
    }

    public Long getAcctBook() {
        return acctBook;
    }

    public void setAcctBook(Long acctBook) {
        this.acctBook = acctBook;
    }

    public Long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(Long voucherType) {
        this.voucherType = voucherType;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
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

    public Long getGroupmergerule() {
        return groupmergerule;
    }

    public void setGroupmergerule(Long groupmergerule) {
        this.groupmergerule = groupmergerule;
    }

    public Long getEventLineRuleId() {
        return eventLineRuleId;
    }

    public void setEventLineRuleId(Long eventLineRuleId) {
        this.eventLineRuleId = eventLineRuleId;
    }

    public String getAcctDirection() {
        return acctDirection;
    }

    public void setAcctDirection(String acctDirection) {
        this.acctDirection = acctDirection;
    }

    /**
     * Returns the wrapper as stored; unboxing a null result into a boolean throws a
     * NullPointerException, so callers must handle null first.
     */
    public Boolean getIsneedmerge() {
        return isneedmerge;
    }

    public void setIsneedmerge(Boolean isneedmerge) {
        this.isneedmerge = isneedmerge;
    }

    public Boolean getAmountreverse() {
        return amountreverse;
    }

    public void setAmountreverse(Boolean amountreverse) {
        this.amountreverse = amountreverse;
    }

    public Boolean getEntrydcreverse() {
        return entrydcreverse;
    }

    public void setEntrydcreverse(Boolean entrydcreverse) {
        this.entrydcreverse = entrydcreverse;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public String getAmtFieldPos() {
        return amtFieldPos;
    }

    public void setAmtFieldPos(String amtFieldPos) {
        this.amtFieldPos = amtFieldPos;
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

    public Long getAssGrp() {
        return assGrp;
    }

    public void setAssGrp(Long assGrp) {
        this.assGrp = assGrp;
    }

    public Long getLineExtendField() {
        return lineExtendField;
    }

    public void setLineExtendField(Long lineExtendField) {
        this.lineExtendField = lineExtendField;
    }

    public Long getComAssist() {
        return comAssist;
    }

    public void setComAssist(Long comAssist) {
        this.comAssist = comAssist;
    }

    public Long getSummary() {
        return summary;
    }

    public void setSummary(Long summary) {
        this.summary = summary;
    }

    public Long getCashFlowItem() {
        return cashFlowItem;
    }

    public void setCashFlowItem(Long cashFlowItem) {
        this.cashFlowItem = cashFlowItem;
    }

    public Long getCashFlowItemAssgrp() {
        return cashFlowItemAssgrp;
    }

    public void setCashFlowItemAssgrp(Long cashFlowItemAssgrp) {
        this.cashFlowItemAssgrp = cashFlowItemAssgrp;
    }

    public Long getCashFlowsupItem() {
        return cashFlowsupItem;
    }

    public void setCashFlowsupItem(Long cashFlowsupItem) {
        this.cashFlowsupItem = cashFlowsupItem;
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

    /**
     * Like every setter here it stores the value without checks, so a line can hold any mix of set
     * and null settings, whatever its seq.
     */
    public void setEbizdate(Long ebizdate) {
        this.ebizdate = ebizdate;
    }
}
