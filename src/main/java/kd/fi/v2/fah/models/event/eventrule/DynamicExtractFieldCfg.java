/*
 * The configuration of one dynamic extract field: the page and field it belongs to (the field as a
 * full path, its number the last segment), the data type of its output with the base data entity or
 * assistant data group of that type, and the extract modes the value dialog may offer for it.
 * Loaded from fah_dyn_extfld_cfg by ExtractFieldUtils.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.List;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;

public class DynamicExtractFieldCfg implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object id;
    private String number;
    private String name;
    private String sourcePage;
    private String sourceField;
    private DataValueTypeEnum outputDataType;
    private String baseProp;
    private Long assistProp;
    private List<ExtractModeEnum> enableFunctions;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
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

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public DataValueTypeEnum getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(DataValueTypeEnum outputDataType) {
        this.outputDataType = outputDataType;
    }

    public String getBaseProp() {
        return baseProp;
    }

    public void setBaseProp(String baseProp) {
        this.baseProp = baseProp;
    }

    public Long getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(Long assistProp) {
        this.assistProp = assistProp;
    }

    public List<ExtractModeEnum> getEnableFunctions() {
        return enableFunctions;
    }

    public void setEnableFunctions(List<ExtractModeEnum> enableFunctions) {
        this.enableFunctions = enableFunctions;
    }

}
