/*
 * A dimension registered for the universal journal store: its id, number and name, its value kind,
 * the entity of its base data values or the group of its assistant data values, and its column in
 * the wide table.
 */
package kd.fi.vla.fah.dto;

import java.io.Serializable;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

public class FahCkRegDimModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dimId;
    private String number;
    private String name;
    private DataValueTypeEnum dimDataType;
    private String refBaseProp;
    private Long refAssitProp;
    private String ujColumn;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataValueTypeEnum getDimDataType() {
        return dimDataType;
    }

    public void setDimDataType(DataValueTypeEnum dimDataType) {
        this.dimDataType = dimDataType;
    }

    public String getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(String refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    public Long getRefAssitProp() {
        return refAssitProp;
    }

    public void setRefAssitProp(Long refAssitProp) {
        this.refAssitProp = refAssitProp;
    }

    public String getUjColumn() {
        return ujColumn;
    }

    public void setUjColumn(String ujColumn) {
        this.ujColumn = ujColumn;
    }
}
