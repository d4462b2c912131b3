/*
 * How a voucher template gives one factor of an account mapping its value: from a source field
 * (field set), through a base data mapping, or from an expression with its description.
 */
package kd.fi.ai;

import java.io.Serializable;

public class VchTplAcctFactorMap implements Serializable {
    private static final long serialVersionUID = 1L;
    private String factor;
    private String sourceFieldKey;
    private boolean field;
    private long mapping;
    private String expvalentity;
    private String expdescentity;

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public boolean isField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    public long getMapping() {
        return mapping;
    }

    public void setMapping(long mapping) {
        this.mapping = mapping;
    }

    public String getExpvalentity() {
        return expvalentity;
    }

    public void setExpvalentity(String expvalentity) {
        this.expvalentity = expvalentity;
    }

    public String getExpdescentity() {
        return expdescentity;
    }

    public void setExpdescentity(String expdescentity) {
        this.expdescentity = expdescentity;
    }
}
