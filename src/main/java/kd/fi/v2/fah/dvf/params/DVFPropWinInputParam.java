/*
 * The input of the bill field tree window (passed as JSON in the "param" custom parameter): the
 * page and field being set, the source entity with its field filter, and further entities.
 */
package kd.fi.v2.fah.dvf.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.model.common.PairTuple;

public class DVFPropWinInputParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Key of the page whose field is being set. It is a plain string that is stored without
     * checks.
     */
    private String sourcePage;
    /**
     * Key of the field on that page that receives the picked value.
     */
    private String sourceField;
    private DVFEntityFilterInfo mainEntityInfo = new DVFEntityFilterInfo();
    private DVFFieldFilterInfo defaultFieldFilter = new DVFFieldFilterInfo();
    /**
     * Each extra entity carries its own field filter. Putting the same DVFFieldFilterInfo object
     * into two pairs makes a change through one pair show in the other; DVFFieldFilterInfo.copy
     * gives a filter that shares no collection.
     */
    private List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> extEntities = new ArrayList<>();

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    /**
     * A fresh instance already holds an empty entity filter and a default field filter, so their
     * getters return non-null until a setter replaces them.
     */
    public DVFPropWinInputParam() {
    }

    /**
     * Stores the given objects themselves, not copies, so later changes made by the caller show
     * through this parameter; passing null replaces the non-null defaults.
     */
    public DVFPropWinInputParam(DVFEntityFilterInfo mainEntityInfo, DVFFieldFilterInfo defaultFieldFilter) {
        this.mainEntityInfo = mainEntityInfo;
        this.defaultFieldFilter = defaultFieldFilter;
    }

    public DVFEntityFilterInfo getMainEntityInfo() {
        return mainEntityInfo;
    }

    public void setMainEntityInfo(DVFEntityFilterInfo mainEntityInfo) {
        this.mainEntityInfo = mainEntityInfo;
    }

    public DVFFieldFilterInfo getDefaultFieldFilter() {
        return defaultFieldFilter;
    }

    public void setDefaultFieldFilter(DVFFieldFilterInfo defaultFieldFilter) {
        this.defaultFieldFilter = defaultFieldFilter;
    }

    public List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> getExtEntities() {
        return extEntities;
    }

    public void setExtEntities(List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> extEntities) {
        this.extEntities = extEntities;
    }
}
