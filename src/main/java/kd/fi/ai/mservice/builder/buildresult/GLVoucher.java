/*
 * A general-ledger voucher as the voucher builder produces it for a preview: the source bill, the
 * org, book, book type, period and voucher type ids, the dates, the description, attachment count,
 * local currency, template, the header's extra field values, the local debit and credit totals and
 * the entry rows. It travels between forms as JSON.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain holder with no logic: every getter returns the field as stored and every setter replaces
 * it, so lists and maps passed in are kept by reference and later changes by the caller show
 * through. The fixed serialVersionUID keeps Java-serialized copies readable after fields are
 * added.
 */
public class GLVoucher implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sourceBill;
    private String sourceBillNo;
    private long orgId;
    /**
     * Book and period ids are boxed and may be null, while orgId, bookTypeId, vchTypeId and
     * localcur are primitives that read as 0 until set.
     */
    private Long bookId;
    private long bookTypeId;
    private Long periodId;
    private long vchTypeId;
    private Date bizDate;
    private Date bookedDate;
    private String description;
    private int attachment;
    private long localcur;
    /**
     * Unlike the other ids, the template id is held as text.
     */
    private String templateId;
    /**
     * Starts as an empty map, so callers can put values without a null check;
     * setExpandFieldValue(null) would take that away.
     */
    private Map<String, Object> expandFieldValue = new HashMap<>();
    /**
     * Both totals start at zero rather than null. Nothing in this class adds them up from
     * entryRows, so whoever changes the rows must set the totals to match.
     */
    private BigDecimal debitlocamount = BigDecimal.ZERO;
    private BigDecimal creditlocamount = BigDecimal.ZERO;
    /**
     * Starts empty; getEntryRows hands out the live list, so adding to it changes this voucher
     * directly.
     */
    private List<GLVoucherEntry> entryRows = new ArrayList<>();

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns null when no book was set; unboxing it into a long then throws NullPointerException.
     */
    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public long getVchTypeId() {
        return vchTypeId;
    }

    public void setVchTypeId(long vchTypeId) {
        this.vchTypeId = vchTypeId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public long getLocalcur() {
        return localcur;
    }

    public void setLocalcur(long localcur) {
        this.localcur = localcur;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Map<String, Object> getExpandFieldValue() {
        return expandFieldValue;
    }

    public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
        this.expandFieldValue = expandFieldValue;
    }

    public BigDecimal getDebitlocamount() {
        return debitlocamount;
    }

    public void setDebitlocamount(BigDecimal debitlocamount) {
        this.debitlocamount = debitlocamount;
    }

    public BigDecimal getCreditlocamount() {
        return creditlocamount;
    }

    public void setCreditlocamount(BigDecimal creditlocamount) {
        this.creditlocamount = creditlocamount;
    }

    public List<GLVoucherEntry> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<GLVoucherEntry> entryRows) {
        this.entryRows = entryRows;
    }
}
