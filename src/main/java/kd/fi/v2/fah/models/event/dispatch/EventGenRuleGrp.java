/*
 * A group of event generation rules that a dispatch rule row sends matching bill rows to (entity
 * fah_evt_disp_en): its id and number, the scheme and zone it belongs to, the ids of its rules in
 * order, and whether matching rows create no event at all.
 */
package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EventGenRuleGrp implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private Long dispatchId;
    private String valueZone;
    private List<Long> targetEvtGenRules = new ArrayList<>();
    private boolean notCreateEvt;

    public EventGenRuleGrp() {
    }

    public EventGenRuleGrp(Long id, String number, Long dispatchId, String valueZone, List<Long> targetEvtGenRules) {
        this.id = id;
        this.number = number;
        this.dispatchId = dispatchId;
        this.valueZone = valueZone;
        this.targetEvtGenRules = targetEvtGenRules;
    }

    /** The group held by a fah_evt_disp_en object; its zone only when withZone is set. */
    public static EventGenRuleGrp fromDynamicObject(DynamicObject obj, boolean withZone) {
        List<Long> rules = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
            if (row.getDynamicObject("evtgenrule") != null) {
                rules.add(row.getDynamicObject("evtgenrule").getLong("id"));
            }
        }
        EventGenRuleGrp grp = new EventGenRuleGrp(obj.getLong("id"), obj.getString("number"), obj.getLong("dispatchid"),
                withZone ? obj.getString("valuezone") : null, rules);
        grp.setNotCreateEvt(obj.getBoolean("not_create_evt"));
        return grp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(Long dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getValueZone() {
        return valueZone;
    }

    public void setValueZone(String valueZone) {
        this.valueZone = valueZone;
    }

    public List<Long> getTargetEvtGenRules() {
        return targetEvtGenRules;
    }

    public void setTargetEvtGenRules(List<Long> targetEvtGenRules) {
        this.targetEvtGenRules = targetEvtGenRules;
    }

    public boolean isNotCreateEvt() {
        return notCreateEvt;
    }

    public void setNotCreateEvt(boolean notCreateEvt) {
        this.notCreateEvt = notCreateEvt;
    }
}
