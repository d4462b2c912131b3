/*
 * The references of one event rule to a condition setting: the event rule, the referencing event
 * lines by line sequence, the account headers by account purpose id, and the account lines by
 * account purpose id and then line sequence (both sorted by sequence).
 */
package kd.fi.v2.fah.dto.condition.ref;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serializable; evtLineRefInfoMap and each inner map of acctLineRefInfoMap are TreeMaps, so
 * iteration runs by ascending line sequence, while the account purpose maps keep insertion order.
 */
public class FahConditionRefDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive, so it can never be null; create puts 0 in place of a null id.
     */
    private long evtRuleId;
    private String evtRuleName;
    /**
     * One entry per line sequence: putting a second reference with the same sequence replaces the
     * first.
     */
    private TreeMap<Integer, FahConditionRefRowDetailInfo> evtLineRefInfoMap = new TreeMap<>();
    private Map<Long, FahConditionRefRowDetailInfo> acctHeadRefInfo = new LinkedHashMap<>();
    /**
     * Outer key is the account purpose id, inner key the account line sequence.
     */
    private Map<Long, TreeMap<Integer, FahConditionRefRowDetailInfo>> acctLineRefInfoMap = new LinkedHashMap<>();

    /**
     * For example create(null, "r") gives evtRuleId 0 and name "r"; all three maps start empty.
     */
    public static FahConditionRefDetailInfo create(Long evtRuleId, String evtRuleName) {
        FahConditionRefDetailInfo info = new FahConditionRefDetailInfo();
        info.setEvtRuleId(evtRuleId == null ? 0L : evtRuleId);
        info.setEvtRuleName(evtRuleName);
        return info;
    }

    public long getEvtRuleId() {
        return evtRuleId;
    }

    /**
     * Takes a primitive, so passing a null Long here throws NullPointerException on unboxing;
     * create substitutes 0 first.
     */
    public void setEvtRuleId(long evtRuleId) {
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

    /**
     * The setters replace the maps outright and accept null, which later getters then return.
     */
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
