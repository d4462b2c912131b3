/*
 * One accounting factor offered or chosen in the factor picker: whether it is base data (BDType 0,
 * an entity number) or assistant data (BDType 1, a group id), its key in the picker, its entity
 * number and name, the name it is shown under, and the app (subSystem) and cloud (topClass) it
 * belongs to.
 */
package kd.fi.ai.formplugin;

import java.io.Serializable;

public class FactorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int bDType;
    private String srcEntityNumber;
    private String srcPropKey;
    private String srcEntityName;
    private String factorName;
    private String subSystem;
    private String topClass;

    public int getBDType() {
        return bDType;
    }

    public void setBDType(int bDType) {
        this.bDType = bDType;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getSrcPropKey() {
        return srcPropKey;
    }

    public void setSrcPropKey(String srcPropKey) {
        this.srcPropKey = srcPropKey;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public String getTopClass() {
        return topClass;
    }

    public void setTopClass(String topClass) {
        this.topClass = topClass;
    }
}
