/*
 * What the dispatch scheme form hands to the save operation: the page batch whose temporary
 * rule rows are to be applied, the scheme's applicable orgs, the event rule groups edited on the
 * page, and per org the condition setting chosen for each zone.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;

public class FahDispatchSchemeSaveDTO {
    private String batchId;
    private List<MappingValueTypeOrg> orgs = new ArrayList<>();
    private List<EventGenRuleGrp> eventGenRuleGrps = new ArrayList<>();
    private Map<Long, Map<String, Long>> entryConditionData = new HashMap<>();

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public List<MappingValueTypeOrg> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<MappingValueTypeOrg> orgs) {
        this.orgs = orgs;
    }

    public List<EventGenRuleGrp> getEventGenRuleGrps() {
        return eventGenRuleGrps;
    }

    public Map<Long, Map<String, Long>> getEntryConditionData() {
        return entryConditionData;
    }

    public void setEntryConditionData(Map<Long, Map<String, Long>> entryConditionData) {
        this.entryConditionData = entryConditionData;
    }
}
