/*
 * The references to a condition setting from the rules of one source bill type, by event rule id.
 */
package kd.fi.v2.fah.dto.condition.ref;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Groups one bill type's reference details by event rule id. create sets only the bill type, so
 * the map starts empty and callers fill it through getDetailInfoMap.
 */
public class FahConditionRefInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billType;
    /**
     * A LinkedHashMap keeps event rule ids in the order they were put, and putting an id again
     * replaces its detail. setDetailInfoMap stores the caller's map reference as given, so a null
     * passed there makes getDetailInfoMap return null.
     */
    private Map<Long, FahConditionRefDetailInfo> detailInfoMap = new LinkedHashMap<>();

    public static FahConditionRefInfo create(String billType) {
        FahConditionRefInfo info = new FahConditionRefInfo();
        info.setBillType(billType);
        return info;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Map<Long, FahConditionRefDetailInfo> getDetailInfoMap() {
        return detailInfoMap;
    }

    public void setDetailInfoMap(Map<Long, FahConditionRefDetailInfo> detailInfoMap) {
        this.detailInfoMap = detailInfoMap;
    }
}
