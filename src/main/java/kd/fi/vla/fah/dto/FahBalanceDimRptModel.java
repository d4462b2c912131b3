/*
 * The dimensions chosen for a balance report and their chosen values: per dimension type (common,
 * account assist, business, description, cash-flow assist) a map from dimension id to value ids,
 * the simple business dimensions by entity number, and the summary text shown in the filter.
 */
package kd.fi.vla.fah.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a balance report's chosen dimensions in six maps: five keyed by dimension id and one keyed
 * by entity number, each mapping to its list of chosen value ids. Each map starts empty as a
 * LinkedHashMap, so iteration follows the order in which dimensions were put. size and isEmpty
 * read all six maps, so none may be null when they are called. showMessage stands apart from the
 * maps.
 */
public class FahBalanceDimRptModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<Long, List<Long>> dimValueMap_common = new LinkedHashMap<>();
    private Map<Long, List<Long>> dimValueMap_acctAsst = new LinkedHashMap<>();
    private Map<Long, List<Long>> dimValueMap_biz = new LinkedHashMap<>();
    private Map<Long, List<Long>> dimValueMap_desc = new LinkedHashMap<>();
    private Map<Long, List<Long>> dimValueMap_mcflowAsst = new LinkedHashMap<>();
    /**
     * Keyed by entity number rather than by dimension id, unlike the five maps above, yet its keys
     * are still counted by size.
     */
    private Map<String, List<Long>> bizSimpleValueMap = new LinkedHashMap<>();
    /**
     * Null until set, and it plays no part in size or isEmpty.
     */
    private String showMessage;

    public Map<Long, List<Long>> getDimValueMap_common() {
        return dimValueMap_common;
    }

    /**
     * Keeps the caller's map object, not a copy, so changes the caller makes to it afterwards show
     * in this model; every setter does the same.
     */
    public void setDimValueMap_common(Map<Long, List<Long>> dimValueMap_common) {
        this.dimValueMap_common = dimValueMap_common;
    }

    public Map<Long, List<Long>> getDimValueMap_acctAsst() {
        return dimValueMap_acctAsst;
    }

    public void setDimValueMap_acctAsst(Map<Long, List<Long>> dimValueMap_acctAsst) {
        this.dimValueMap_acctAsst = dimValueMap_acctAsst;
    }

    public Map<Long, List<Long>> getDimValueMap_biz() {
        return dimValueMap_biz;
    }

    public void setDimValueMap_biz(Map<Long, List<Long>> dimValueMap_biz) {
        this.dimValueMap_biz = dimValueMap_biz;
    }

    public Map<Long, List<Long>> getDimValueMap_desc() {
        return dimValueMap_desc;
    }

    public void setDimValueMap_desc(Map<Long, List<Long>> dimValueMap_desc) {
        this.dimValueMap_desc = dimValueMap_desc;
    }

    public Map<Long, List<Long>> getDimValueMap_mcflowAsst() {
        return dimValueMap_mcflowAsst;
    }

    public void setDimValueMap_mcflowAsst(Map<Long, List<Long>> dimValueMap_mcflowAsst) {
        this.dimValueMap_mcflowAsst = dimValueMap_mcflowAsst;
    }

    public Map<String, List<Long>> getBizSimpleValueMap() {
        return bizSimpleValueMap;
    }

    public void setBizSimpleValueMap(Map<String, List<Long>> bizSimpleValueMap) {
        this.bizSimpleValueMap = bizSimpleValueMap;
    }

    public String getShowMessage() {
        return showMessage;
    }

    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    /** The number of dimensions over all types. */
    public int size() {
        // Counts keys only: a dimension with an empty value list still adds one, and one id in two
        // maps adds two; e.g. 2 common dimensions and 1 simple business entry give 3.
        return dimValueMap_common.size() + dimValueMap_acctAsst.size() + dimValueMap_biz.size() + dimValueMap_desc.size()
                + dimValueMap_mcflowAsst.size() + bizSimpleValueMap.size();
    }

    public boolean isEmpty() {
        // True only when no map has a key, even if showMessage is set.
        return size() == 0;
    }

}
