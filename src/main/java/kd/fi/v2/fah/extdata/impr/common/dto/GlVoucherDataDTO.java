/*
 * A general-ledger voucher as the external-data sync tasks report it: id, organisation, status,
 * voucher number and booked date.
 */
package kd.fi.v2.fah.extdata.impr.common.dto;

import java.util.Date;

public class GlVoucherDataDTO {
    /**
     * gl_voucher id, filled from the query's id column by FahExtDataRequestTaskDaoImpl.
     */
    private Long id;
    private Long orgId;
    /**
     * Raw billstatus value of the voucher, kept exactly as the query returns it.
     */
    private String billStatus;
    /**
     * Filled from the voucher's billno column.
     */
    private String voucherNo;
    /**
     * The voucher's bookeddate, cast from the query row to Date.
     */
    private Date bookedDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }
}
