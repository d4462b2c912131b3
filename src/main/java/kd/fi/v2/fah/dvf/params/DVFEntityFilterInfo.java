/*
 * Which entity the field tree shows and how deep: the entity number, the entries of it that may be
 * opened (null for all), how many levels of base data references may be followed, and extra
 * properties shown at the top of the header and entry nodes.
 */
package kd.fi.v2.fah.dvf.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DVFEntityFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityType;
    private int maxLevel = 2;
    private List<String> entryNumbers;
    private List<String> extProperties = new ArrayList<>();

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public List<String> getEntryNumbers() {
        return entryNumbers;
    }

    public void setEntryNumbers(List<String> entryNumbers) {
        this.entryNumbers = entryNumbers;
    }

    public List<String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(List<String> extProperties) {
        this.extProperties = extProperties;
    }
}
