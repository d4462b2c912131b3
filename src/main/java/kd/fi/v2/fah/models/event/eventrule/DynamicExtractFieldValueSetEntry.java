/*
 * One line of a dynamic extract field value set: for a mapping, the value map and the target
 * field it reads, or a further text value with its own extract type.
 */
package kd.fi.v2.fah.models.event.eventrule;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

public class DynamicExtractFieldValueSetEntry extends DynamicExtractFieldValueSetCommon {
    private static final long serialVersionUID = 1L;
    private int seq;
    private DataValueTypeEnum outputDataType;
    private Long id;
    private Long entryId;
    private Long mappingId;
    private Long targetFieldId;
    private String param;
    private String billType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public void setMappingId(Long mappingId) {
        this.mappingId = mappingId;
    }

    public Long getTargetFieldId() {
        return targetFieldId;
    }

    public void setTargetFieldId(Long targetFieldId) {
        this.targetFieldId = targetFieldId;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public DataValueTypeEnum getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(DataValueTypeEnum outputDataType) {
        this.outputDataType = outputDataType;
    }
}
