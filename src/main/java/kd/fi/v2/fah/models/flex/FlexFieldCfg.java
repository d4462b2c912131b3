/*
 * One field of a flex structure: its id, name and data type, and what it refers to: a base data
 * entity, an assistant data group or a dimension type's number.
 */
package kd.fi.v2.fah.models.flex;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

public class FlexFieldCfg implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private DataValueTypeEnum dataType;
    private String refEntity;
    private Long refTypeId;
    private String refFieldNum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public Long getRefTypeId() {
        return refTypeId;
    }

    public void setRefTypeId(Long refTypeId) {
        this.refTypeId = refTypeId;
    }

    public String getRefFieldNum() {
        return refFieldNum;
    }

    public void setRefFieldNum(String refFieldNum) {
        this.refFieldNum = refFieldNum;
    }
}
