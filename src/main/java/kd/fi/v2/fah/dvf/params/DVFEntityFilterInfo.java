/*
 * Which entity the bill field tree shows, limited to some of its entries and to a depth of
 * base data references.
 */
package kd.fi.v2.fah.dvf.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DVFEntityFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Extra property keys for the entity. The list starts empty, and neither constructor touches
     * it.
     */
    private List<String> extProperties = new ArrayList<>();
    private String entityType;
    private List<String> entryNumbers = new ArrayList<>();
    /**
     * Depth limit for following base data references. Because it is an int, it is 0 unless a
     * constructor or the setter gives it another value.
     */
    private int maxLevel;

    /**
     * Leaves entityType null and maxLevel 0, so both must be set before the filter names anything.
     */
    public DVFEntityFilterInfo() {
    }

    /**
     * Sets only the entity and the depth; both lists keep their empty defaults.
     */
    public DVFEntityFilterInfo(String entityType, int maxLevel) {
        this.entityType = entityType;
        this.maxLevel = maxLevel;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<String> getEntryNumbers() {
        return entryNumbers;
    }

    public void setEntryNumbers(List<String> entryNumbers) {
        this.entryNumbers = entryNumbers;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public List<String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(List<String> extProperties) {
        this.extProperties = extProperties;
    }
}
