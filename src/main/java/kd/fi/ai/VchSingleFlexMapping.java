/*
 * How a voucher template fills one input field (mapping type) of a business-finance mapping:
 * from a source field or an expression (with its description), and whether it must be filled.
 */
package kd.fi.ai;

import java.io.Serializable;

public class VchSingleFlexMapping implements Serializable {
    private static final long serialVersionUID = 1L;
    private long parentIds;
    private long mappingType;
    private String mappingName;
    private boolean ismustInput;
    private String sourceField;
    private String mappingexp;
    private String mappingexpstr;

    public long getParentIds() {
        return parentIds;
    }

    public void setParentIds(long parentIds) {
        this.parentIds = parentIds;
    }

    public long getMappingType() {
        return mappingType;
    }

    public void setMappingType(long mappingType) {
        this.mappingType = mappingType;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public boolean isIsmustInput() {
        return ismustInput;
    }

    public void setIsmustInput(boolean ismustInput) {
        this.ismustInput = ismustInput;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getMappingexp() {
        return mappingexp;
    }

    public void setMappingexp(String mappingexp) {
        this.mappingexp = mappingexp;
    }

    public String getMappingexpstr() {
        return mappingexpstr;
    }

    public void setMappingexpstr(String mappingexpstr) {
        this.mappingexpstr = mappingexpstr;
    }
}
