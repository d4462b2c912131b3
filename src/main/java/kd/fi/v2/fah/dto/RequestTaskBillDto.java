/*
 * One row of the bill list of a request task: the bill's id, organisation, type, status, number
 * and source date.
 */
package kd.fi.v2.fah.dto;

import java.util.Date;

public class RequestTaskBillDto {
    private final Long id;
    private final Long orgId;
    private final String billType;
    private final String billStatus;
    private final String billNumber;
    private final Date srcDate;

    public RequestTaskBillDto(Long id, Long orgId, String billType, String billStatus, String billNumber, Date srcDate) {
        this.id = id;
        this.orgId = orgId;
        this.billType = billType;
        this.billStatus = billStatus;
        this.billNumber = billNumber;
        this.srcDate = srcDate;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public Date getSrcDate() {
        return srcDate;
    }
}
