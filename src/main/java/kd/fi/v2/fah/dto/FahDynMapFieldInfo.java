/*
 * One field shown in a mapping slot of the mapping-setting page: its page field key and caption,
 * the entry (slot) and mapping type it belongs to, and what it stands for: an input field of the
 * mapping's flex structure (with its data type, the base data or assistant group it refers to and
 * the bill field configured to feed it), an output field, the choice of the target (output) field
 * among the structure's outputs, or the mapping type's applicable organisations.
 */
package kd.fi.v2.fah.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class FahDynMapFieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pageFieldNum;
    private String pageFieldName;
    private String mapEntryNum;
    private Long mapTypeId;
    private String mapStructFiledNum;
    private int seq;
    private MappingValueType mappingValueType;
    private DataValueTypeEnum dataValueTypeEnum;
    private String baseDataType;
    private Long refTypeId;
    private String cfgFieldNum;
    private boolean needChooseTargetField;
    private LinkedHashMap<String, String> targetFieldIdNameMap = new LinkedHashMap<>();
    private boolean ownOrg;
    private String ownOrgDisPlayName;

    public String getPageFieldNum() {
        return pageFieldNum;
    }

    public void setPageFieldNum(String pageFieldNum) {
        this.pageFieldNum = pageFieldNum;
    }

    public String getPageFieldName() {
        return pageFieldName;
    }

    public void setPageFieldName(String pageFieldName) {
        this.pageFieldName = pageFieldName;
    }

    public String getMapEntryNum() {
        return mapEntryNum;
    }

    public void setMapEntryNum(String mapEntryNum) {
        this.mapEntryNum = mapEntryNum;
    }

    public Long getMapTypeId() {
        return mapTypeId;
    }

    public void setMapTypeId(Long mapTypeId) {
        this.mapTypeId = mapTypeId;
    }

    /** The number of the structure field, kept as the param of the value-set entry. */
    public String getMapStructFiledNum() {
        return mapStructFiledNum;
    }

    public void setMapStructFiledNum(String mapStructFiledNum) {
        this.mapStructFiledNum = mapStructFiledNum;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public MappingValueType getMappingValueType() {
        return mappingValueType;
    }

    public void setMappingValueType(MappingValueType mappingValueType) {
        this.mappingValueType = mappingValueType;
    }

    public DataValueTypeEnum getDataValueTypeEnum() {
        return dataValueTypeEnum;
    }

    public void setDataValueTypeEnum(DataValueTypeEnum dataValueTypeEnum) {
        this.dataValueTypeEnum = dataValueTypeEnum;
    }

    /** The base data entity the field refers to (bos_assistantdata_detail for assistant data). */
    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    /** The assistant data group (or dimension type) the field refers to. */
    public Long getRefTypeId() {
        return refTypeId;
    }

    public void setRefTypeId(Long refTypeId) {
        this.refTypeId = refTypeId;
    }

    /** The bill field (path) or reference field id configured to feed an input field. */
    public String getCfgFieldNum() {
        return cfgFieldNum;
    }

    public void setCfgFieldNum(String cfgFieldNum) {
        this.cfgFieldNum = cfgFieldNum;
    }

    public boolean isNeedChooseTargetField() {
        return needChooseTargetField;
    }

    public void setNeedChooseTargetField(boolean needChooseTargetField) {
        this.needChooseTargetField = needChooseTargetField;
    }

    /** The output fields the target field may be chosen from: field id to name. */
    public LinkedHashMap<String, String> getTargetFieldIdNameMap() {
        return targetFieldIdNameMap;
    }

    public void setTargetFieldIdNameMap(LinkedHashMap<String, String> targetFieldIdNameMap) {
        this.targetFieldIdNameMap = targetFieldIdNameMap;
    }

    public boolean isOwnOrg() {
        return ownOrg;
    }

    public void setOwnOrg(boolean ownOrg) {
        this.ownOrg = ownOrg;
    }

    public String getOwnOrgDisPlayName() {
        return ownOrgDisPlayName;
    }

    public void setOwnOrgDisPlayName(String ownOrgDisPlayName) {
        this.ownOrgDisPlayName = ownOrgDisPlayName;
    }

    /**
     * What an output field shows: the name of the base data entity or assistant data group its
     * values come from, or else the field's own name.
     */
    public Object findOutPutFieldDisplayName() {
        String name = null;
        if (dataValueTypeEnum == DataValueTypeEnum.AssistProp && refTypeId != null) {
            name = FahEntityMetaHelper.getEntityName(refTypeId);
        } else if (StringUtils.isNotEmpty(baseDataType)) {
            name = FahEntityMetaHelper.getEntityName(baseDataType);
        }
        return StringUtils.isEmpty(name) ? pageFieldName : name;
    }
}
