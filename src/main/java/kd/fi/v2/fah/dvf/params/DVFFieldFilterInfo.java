/*
 * Which fields the bill field tree offers: a search text, and for a value that must be base data,
 * the base data entity the field has to reference; the filter mode with the required property,
 * component and base data types; and whether base data fields, or only their org-bound
 * properties, are left out.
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
    private String requiredBaseEntity;

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getRequiredBaseEntity() {
        return requiredBaseEntity;
    }

    public void setRequiredBaseEntity(String requiredBaseEntity) {
        this.requiredBaseEntity = requiredBaseEntity;
    }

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

    /** A copy that shares no collection with this filter. */
    public DVFFieldFilterInfo copy() {
        DVFFieldFilterInfo c = new DVFFieldFilterInfo();
        c.setSearchText(searchText);
        c.setRequiredBaseEntity(requiredBaseEntity);
        c.setFilterMode(filterMode);
        c.setRequiredDataType(requiredDataType);
        c.setRequiredComponentTypes(new LinkedHashSet<>(requiredComponentTypes));
        c.setRequiredPropTypes(new ArrayList<>(requiredPropTypes));
        c.setExcludedBasePropWithOrg(excludedBasePropWithOrg);
        c.setBanBaseProp(banBaseProp);
        return c;
    }
}
