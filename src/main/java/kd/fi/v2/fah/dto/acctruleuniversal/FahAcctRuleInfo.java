/*
 * One event rule of a universal rule with its accounting rule: the event rule's number, name
 * (JSON of its languages), class, type, source entry, business org and date fields and event
 * lines, and the accounting rule's details by accounting purpose id.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class FahAcctRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long evtRuleId;
    private Long acctRuleId;
    private String evtRuleNumber;
    private String evtRuleName;
    private Long eventClass;
    private Long eventType;
    private String sourceEntry;
    private String bizOrg;
    private String bizDate;
    private boolean evtEnable = true;
    private boolean system;
    private String evtHeadNote;
    private List<FahEvtRuleLine> evtRuleLines = new ArrayList<>();
    private Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = new LinkedHashMap<>();

    public Long getEvtRuleId() {
        return evtRuleId;
    }

    public void setEvtRuleId(Long evtRuleId) {
        this.evtRuleId = evtRuleId;
    }

    public Long getAcctRuleId() {
        return acctRuleId;
    }

    public void setAcctRuleId(Long acctRuleId) {
        this.acctRuleId = acctRuleId;
    }

    public String getEvtRuleNumber() {
        return evtRuleNumber;
    }

    public void setEvtRuleNumber(String evtRuleNumber) {
        this.evtRuleNumber = evtRuleNumber;
    }

    public String getEvtRuleName() {
        return evtRuleName;
    }

    public void setEvtRuleName(String evtRuleName) {
        this.evtRuleName = evtRuleName;
    }

    public Long getEventClass() {
        return eventClass;
    }

    public void setEventClass(Long eventClass) {
        this.eventClass = eventClass;
    }

    public Long getEventType() {
        return eventType;
    }

    public void setEventType(Long eventType) {
        this.eventType = eventType;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBizDate() {
        return bizDate;
    }

    public void setBizDate(String bizDate) {
        this.bizDate = bizDate;
    }

    public boolean isEvtEnable() {
        return evtEnable;
    }

    public boolean isSystem() {
        return system;
    }

    public String getEvtHeadNote() {
        return evtHeadNote;
    }

    public void setEvtHeadNote(String evtHeadNote) {
        this.evtHeadNote = evtHeadNote;
    }

    public List<FahEvtRuleLine> getEvtRuleLines() {
        return evtRuleLines;
    }

    public void setEvtRuleLines(List<FahEvtRuleLine> evtRuleLines) {
        this.evtRuleLines = evtRuleLines;
    }

    public Map<Long, FahAcctRuleDetailInfo> getAcctRuleDetailInfos() {
        return acctRuleDetailInfos;
    }

    public void setAcctRuleDetailInfos(Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos) {
        this.acctRuleDetailInfos = acctRuleDetailInfos;
    }

    public void setEvtEnable(Boolean evtEnable) {
        this.evtEnable = Boolean.TRUE.equals(evtEnable);
    }

    public void setSystem(Boolean system) {
        this.system = Boolean.TRUE.equals(system);
    }

    /** Inserts an event line at a position. */
    public void addEvtRuleLine(int index, FahEvtRuleLine line) {
        evtRuleLines.add(index, line);
    }

    /** The event rule's name in every language, from its JSON (a plain name counts for the current language); null without a name. */
    public LocaleString getEvtRuleMulName() {
        if (evtRuleName == null) {
            return null;
        }
        if (!evtRuleName.trim().startsWith("{")) {
            return new LocaleString(evtRuleName);
        }
        LocaleString name = new LocaleString();
        for (Map.Entry<String, Object> e : JSON.parseObject(evtRuleName).entrySet()) {
            name.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return name;
    }

    /**
     * A copy as a new event rule (new ids, the given number and name JSON) with a new accounting
     * rule; every setting the copied lines refer to is copied under new branch ids.
     */
    public FahAcctRuleInfo copy(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, String number, String nameJson) {
        FahAcctRuleInfo copy = new FahAcctRuleInfo();
        copy.evtRuleId = DB.genLongId("t_fah_evt_gen_rule");
        copy.acctRuleId = DB.genLongId("t_fah_evt_acctrule");
        copy.evtRuleNumber = number;
        copy.evtRuleName = nameJson;
        copy.eventClass = eventClass;
        copy.eventType = eventType;
        copy.sourceEntry = sourceEntry;
        copy.bizOrg = bizOrg;
        copy.bizDate = bizDate;
        copy.evtEnable = evtEnable;
        copy.system = false;
        copy.evtHeadNote = evtHeadNote;
        for (FahEvtRuleLine line : evtRuleLines) {
            copy.evtRuleLines.add(line.copy(dynFieldData, copy.evtRuleId));
        }
        for (Map.Entry<Long, FahAcctRuleDetailInfo> e : acctRuleDetailInfos.entrySet()) {
            copy.acctRuleDetailInfos.put(e.getKey(), e.getValue().copy(dynFieldData, copy.acctRuleId));
        }
        return copy;
    }
}
