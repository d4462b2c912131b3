/*
 * A dimension column of the dimension balance report: the result column's key and caption, the
 * wide-table column it is read from, and the entity its ids refer to.
 */
package kd.fi.vla.fah.models.vla;

import java.io.Serializable;

public class FahDimReportColumnInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String name;
    private String column;
    private String entityId;

    public FahDimReportColumnInfo() {
    }

    public FahDimReportColumnInfo(String key, String name, String column, String entityId) {
        this.key = key;
        this.name = name;
        this.column = column;
        this.entityId = entityId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
