/*
 * The input of the field tree dialog (fah_billfieldtree), passed as JSON in its "param": the main
 * entity with its field filter, and further entities (such as the assist dimensions of an account)
 * shown as their own branches, each with its own filter.
 */
package kd.fi.v2.fah.dvf.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.model.common.PairTuple;

public class DVFPropWinInputParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private DVFEntityFilterInfo mainEntityInfo;
    private DVFFieldFilterInfo defaultFieldFilter;
    private List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> extEntities = new ArrayList<>();

    public DVFPropWinInputParam() {
    }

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
        return extEntities == null ? new ArrayList<>() : extEntities;
    }

    public void setExtEntities(List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> extEntities) {
        this.extEntities = extEntities;
    }
}
