/*
 * The statistics board comparing posted GL vouchers with the GL vouchers the accounting hub holds
 * in its wide table: counts and debit local amounts on both sides, their differences, whether
 * import requests are still running, and when the board must be rebuilt (epoch milliseconds).
 */
package kd.fi.v2.fah.extsync.models;

import java.math.BigDecimal;

public class FahSyncGLVchStatisticBoard {
    private long expiredTime;
    private long glDatAcount;
    private BigDecimal glDebitLocAmount = BigDecimal.ZERO;
    private long fahDatAcount;
    private BigDecimal fahdebitlocamount = BigDecimal.ZERO;
    private long glSubtractFahCount;
    private BigDecimal glSubtractFahDebitLocAmount = BigDecimal.ZERO;
    private Boolean existrequesttask = Boolean.FALSE;

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public long getGlDatAcount() {
        return glDatAcount;
    }

    public void setGlDatAcount(long glDatAcount) {
        this.glDatAcount = glDatAcount;
    }

    public BigDecimal getGlDebitLocAmount() {
        return glDebitLocAmount;
    }

    public void setGlDebitLocAmount(BigDecimal glDebitLocAmount) {
        this.glDebitLocAmount = glDebitLocAmount;
    }

    public long getFahDatAcount() {
        return fahDatAcount;
    }

    public void setFahDatAcount(long fahDatAcount) {
        this.fahDatAcount = fahDatAcount;
    }

    public BigDecimal getFahdebitlocamount() {
        return fahdebitlocamount;
    }

    public void setFahdebitlocamount(BigDecimal fahdebitlocamount) {
        this.fahdebitlocamount = fahdebitlocamount;
    }

    public long getGlSubtractFahCount() {
        return glSubtractFahCount;
    }

    public void setGlSubtractFahCount(long glSubtractFahCount) {
        this.glSubtractFahCount = glSubtractFahCount;
    }

    public BigDecimal getGlSubtractFahDebitLocAmount() {
        return glSubtractFahDebitLocAmount;
    }

    public void setGlSubtractFahDebitLocAmount(BigDecimal glSubtractFahDebitLocAmount) {
        this.glSubtractFahDebitLocAmount = glSubtractFahDebitLocAmount;
    }

    public Boolean getExistrequesttask() {
        return existrequesttask;
    }

    public void setExistrequesttask(Boolean existrequesttask) {
        this.existrequesttask = existrequesttask;
    }
}
