/*
 * One row of an event dispatch scheme's rules as it is kept in the temporary table until the
 * scheme is saved: where it belongs (scheme, org, zone, serial number), the values of the zone's
 * condition fields in field order (inParamKey), the event rule group it dispatches to, its
 * validity dates and flags, the page batch that wrote it and how it changes the saved rules.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.util.Date;
import java.util.List;

public class EventDispatchRuleData {
    private Long id;
    private List<Object> inParamKey;
    private Long dispatchId;
    private Integer serialNumber;
    private Long orgId;
    private String valueZone;
    private Date effectDate;
    private Date expireDate;
    private Long dispGrp;
    private String batchId;
    private String enable;
    private String needGenEvt;
    private String status;
    private String ruleNote;
    private String changeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Object> getInParamKey() {
        return inParamKey;
    }

    public void setInParamKey(List<Object> inParamKey) {
        this.inParamKey = inParamKey;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(Long dispatchId) {
        this.dispatchId = dispatchId;
    }

    public Integer getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getValueZone() {
        return valueZone;
    }

    public void setValueZone(String valueZone) {
        this.valueZone = valueZone;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Long getDispGrp() {
        return dispGrp;
    }

    public void setDispGrp(Long dispGrp) {
        this.dispGrp = dispGrp;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getNeedGenEvt() {
        return needGenEvt;
    }

    public void setNeedGenEvt(String needGenEvt) {
        this.needGenEvt = needGenEvt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRuleNote() {
        return ruleNote;
    }

    public void setRuleNote(String ruleNote) {
        this.ruleNote = ruleNote;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
