/*
 * Which fields of an entity the field tree offers: the filter mode with the required property
 * classes, component (base data) classes and base data entity numbers; whether base data fields are
 * left out altogether or only their org-bound (accounting) properties; and the search text that
 * narrows the tree to fields whose name or key contains it.
 */
package kd.fi.v2.fah.dvf.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.v2.fah.dvf.enums.DVFFilterModeEnum;

public class DVFFieldFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private DVFFilterModeEnum filterMode = DVFFilterModeEnum.No_Filter;
    private Class<?> requiredDataType;
    private Set<Class<?>> requiredComponentTypes = new LinkedHashSet<>();
    private List<String> requiredPropTypes = new ArrayList<>();
    private boolean excludedBasePropWithOrg = true;
    private boolean banBaseProp;
    private String searchText;

    public DVFFilterModeEnum getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(DVFFilterModeEnum filterMode) {
        this.filterMode = filterMode;
    }

    public Class<?> getRequiredDataType() {
        return requiredDataType;
    }

    public void setRequiredDataType(Class<?> requiredDataType) {
        this.requiredDataType = requiredDataType;
    }

    public Set<Class<?>> getRequiredComponentTypes() {
        return requiredComponentTypes;
    }

    public void setRequiredComponentTypes(Set<Class<?>> requiredComponentTypes) {
        this.requiredComponentTypes = requiredComponentTypes;
    }

    public List<String> getRequiredPropTypes() {
        return requiredPropTypes;
    }

    public void setRequiredPropTypes(List<String> requiredPropTypes) {
        this.requiredPropTypes = requiredPropTypes;
    }

    public boolean isExcludedBasePropWithOrg() {
        return excludedBasePropWithOrg;
    }

    public void setExcludedBasePropWithOrg(boolean excludedBasePropWithOrg) {
        this.excludedBasePropWithOrg = excludedBasePropWithOrg;
    }

    public boolean isBanBaseProp() {
        return banBaseProp;
    }

    public void setBanBaseProp(boolean banBaseProp) {
        this.banBaseProp = banBaseProp;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
