/*
 * The references of a condition setting within one event rule: event lines by sequence,
 * accounting headers by accounting purpose, and accounting lines by purpose and sequence.
 */
package kd.fi.v2.fah.dto.condition.ref;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FahConditionRefDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long evtRuleId;
    private String evtRuleName;
    private TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap = new TreeMap<>();
    private Map<Long, FahConditionRefRowDetailInfo> acctHeadRefInfo = new LinkedHashMap<>();
    private Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> acctLineRefInfoMap = new LinkedHashMap<>();

    public static FahConditionRefDetailInfo create(Long evtRuleId, String evtRuleName) {
        FahConditionRefDetailInfo info = new FahConditionRefDetailInfo();
        info.evtRuleId = evtRuleId;
        info.evtRuleName = evtRuleName;
        return info;
    }

    public Long getEvtRuleId() {
        return evtRuleId;
    }

    public void setEvtRuleId(Long evtRuleId) {
        this.evtRuleId = evtRuleId;
    }

    public String getEvtRuleName() {
        return evtRuleName;
    }

    public void setEvtRuleName(String evtRuleName) {
        this.evtRuleName = evtRuleName;
    }

    public TreeMap<Integer, FahConditionRefRowDetailInfo> getEvtLineRefInfoMap() {
        return evtLineRefInfoMap;
    }

    public void setEvtLineRefInfoMap(TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap) {
        this.evtLineRefInfoMap = evtLineRefInfoMap;
    }

    public Map<Long, FahConditionRefRowDetailInfo> getAcctHeadRefInfo() {
        return acctHeadRefInfo;
    }

    public void setAcctHeadRefInfo(Map<Long, FahConditionRefRowDetailInfo> acctHeadRefInfo) {
        this.acctHeadRefInfo = acctHeadRefInfo;
    }

    public Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> getAcctLineRefInfoMap() {
        return acctLineRefInfoMap;
    }

    public void setAcctLineRefInfoMap(Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> acctLineRefInfoMap) {
        this.acctLineRefInfoMap = acctLineRefInfoMap;
    }
}
