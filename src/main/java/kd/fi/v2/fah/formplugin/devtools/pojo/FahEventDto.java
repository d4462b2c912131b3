/* A generated event header for performance tests: id, number, org, source bill, dates, and the ids of its lines. */
package kd.fi.v2.fah.formplugin.devtools.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FahEventDto {
    /**
     * Header id from DB.genLongIds for t_fah_event_header; PerformanceUtil reuses it as srcBillId
     * and in the number "PT-" plus the id.
     */
    private Long fid;
    private String number;
    private Long orgId;
    private Long srcBillId;
    /**
     * "PTB-" followed by the event's 1-based position in the generated list.
     */
    private String srcBillNo;
    /**
     * The same instant for every event of one generation call; it also fills the date columns of
     * the header insert row.
     */
    private Date bizDate;
    /**
     * Line ids in generation order. generateInsertParams numbers them from seq 1 in this order and
     * writes the list size as the header's line count.
     */
    private List<Long> lineIds = new ArrayList<>();

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public List<Long> getLineIds() {
        return lineIds;
    }

    public void setLineIds(List<Long> lineIds) {
        this.lineIds = lineIds;
    }
}
