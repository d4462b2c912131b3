/*
 * One entry row of a built general-ledger voucher: description, account and assist group, the
 * quantity side, currency and amounts (original and local, debit and credit), cash-flow items and
 * amounts, expiry and business dates, business number, extra field values and the common assist
 * values resolved for the row.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.fi.ai.ComAssistResultDataCol;

/**
 * Entry row with no logic of its own: each accessor reads or replaces one field. Only
 * getAccountId, setAccountId, getAssgrpId and setAssgrpId belong to IVoucherEntry, so code that
 * swaps in another account version through that interface reaches just those two fields and leaves
 * every amount, currency and cash-flow value as it was.
 */
public class GLVoucherEntry implements IVoucherEntry, Serializable {
    private static final long serialVersionUID = 1L;
    private String description;
    /**
     * Account and assist group ids are primitives, so an entry never given them holds 0, not null.
     */
    private long accountId;
    private long assgrpId;
    /**
     * illusGroupId and illusGrpId are two separate nullable fields; setting one leaves the other
     * unchanged.
     */
    private Long illusGroupId;
    private Long illusGrpId;
    private Long unitId;
    /**
     * Quantity, price and exchange rate default to null, while the four debit and credit amounts
     * below default to BigDecimal.ZERO, so only the latter can be summed without a null check, and
     * only while no setter has been given null.
     */
    private BigDecimal qty;
    private BigDecimal price;
    private Long oriCurrencyId;
    /**
     * Debit and credit are separate fields, so a row given only oriDebit 100 still reports
     * oriCredit 0.
     */
    private BigDecimal oriDebit = BigDecimal.ZERO;
    private BigDecimal oriCredit = BigDecimal.ZERO;
    private BigDecimal localExchangeRate;
    /**
     * Local amounts are stored as given; nothing here derives them from the original amounts and
     * localExchangeRate, e.g. oriDebit 100 at rate 7 does not set localDebit to 700.
     */
    private BigDecimal localDebit = BigDecimal.ZERO;
    private BigDecimal localCredit = BigDecimal.ZERO;
    /**
     * Main cash-flow values: item, assist group, amount, currency and original amount; all are
     * boxed and null until set.
     */
    private Long maincfitemID;
    private Long maincfassgrp;
    private BigDecimal maincfamount;
    /**
     * Supplementary cash-flow values: item, amount and original amount, also null until set.
     */
    private Long supcfitemID;
    private BigDecimal supcfamount;
    private Long maincfcurrencyId;
    private BigDecimal maincforiamount;
    private BigDecimal suppcforiamount;
    private Date expireDate;
    private Date entryBizDate;
    private String businessNum;
    /**
     * Starts as an empty map; the getter returns it live so values can be put straight into it.
     */
    private Map<String, Object> expandFieldValue = new HashMap<>();
    /**
     * Starts as a new, empty ComAssistResultDataCol, so getComAssist never returns null unless
     * setComAssist(null) was called.
     */
    private ComAssistResultDataCol comAssist = new ComAssistResultDataCol();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * The assist group is a separate field and is replaced only by its own setter, so changing the
     * account id here leaves assgrpId as it was.
     */
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Long getIllusGroupId() {
        return illusGroupId;
    }

    public void setIllusGroupId(Long illusGroupId) {
        this.illusGroupId = illusGroupId;
    }

    public Long getIllusGrpId() {
        return illusGrpId;
    }

    public void setIllusGrpId(Long illusGrpId) {
        this.illusGrpId = illusGrpId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(Long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public BigDecimal getOriDebit() {
        return oriDebit;
    }

    public void setOriDebit(BigDecimal oriDebit) {
        this.oriDebit = oriDebit;
    }

    public BigDecimal getOriCredit() {
        return oriCredit;
    }

    public void setOriCredit(BigDecimal oriCredit) {
        this.oriCredit = oriCredit;
    }

    public BigDecimal getLocalExchangeRate() {
        return localExchangeRate;
    }

    public void setLocalExchangeRate(BigDecimal localExchangeRate) {
        this.localExchangeRate = localExchangeRate;
    }

    public BigDecimal getLocalDebit() {
        return localDebit;
    }

    public void setLocalDebit(BigDecimal localDebit) {
        this.localDebit = localDebit;
    }

    public BigDecimal getLocalCredit() {
        return localCredit;
    }

    public void setLocalCredit(BigDecimal localCredit) {
        this.localCredit = localCredit;
    }

    public Long getMaincfitemID() {
        return maincfitemID;
    }

    public void setMaincfitemID(Long maincfitemID) {
        this.maincfitemID = maincfitemID;
    }

    public Long getMaincfassgrp() {
        return maincfassgrp;
    }

    public void setMaincfassgrp(Long maincfassgrp) {
        this.maincfassgrp = maincfassgrp;
    }

    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public void setMaincfamount(BigDecimal maincfamount) {
        this.maincfamount = maincfamount;
    }

    public Long getSupcfitemID() {
        return supcfitemID;
    }

    public void setSupcfitemID(Long supcfitemID) {
        this.supcfitemID = supcfitemID;
    }

    public BigDecimal getSupcfamount() {
        return supcfamount;
    }

    public void setSupcfamount(BigDecimal supcfamount) {
        this.supcfamount = supcfamount;
    }

    public Long getMaincfcurrencyId() {
        return maincfcurrencyId;
    }

    public void setMaincfcurrencyId(Long maincfcurrencyId) {
        this.maincfcurrencyId = maincfcurrencyId;
    }

    public BigDecimal getMaincforiamount() {
        return maincforiamount;
    }

    public void setMaincforiamount(BigDecimal maincforiamount) {
        this.maincforiamount = maincforiamount;
    }

    public BigDecimal getSuppcforiamount() {
        return suppcforiamount;
    }

    public void setSuppcforiamount(BigDecimal suppcforiamount) {
        this.suppcforiamount = suppcforiamount;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Date getEntryBizDate() {
        return entryBizDate;
    }

    public void setEntryBizDate(Date entryBizDate) {
        this.entryBizDate = entryBizDate;
    }

    public String getBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    public Map<String, Object> getExpandFieldValue() {
        return expandFieldValue;
    }

    public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
        this.expandFieldValue = expandFieldValue;
    }

    public ComAssistResultDataCol getComAssist() {
        return comAssist;
    }

    public void setComAssist(ComAssistResultDataCol comAssist) {
        this.comAssist = comAssist;
    }
}
