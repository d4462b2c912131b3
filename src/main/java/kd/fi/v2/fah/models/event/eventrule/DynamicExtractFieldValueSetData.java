/*
 * The value sets of one branch (branchId) of a dynamic extract field, in branch order. A single
 * value set is wrapped as branch 0 with multiBranch false; asstAct marks value sets that fill an
 * assist dimension. Passed between forms Base64-serialized.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DynamicExtractFieldValueSetData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long branchId;
    private boolean multiBranch;
    private boolean asstAct;
    private List<DynamicExtractFieldValueSet> fieldValueSetList = new ArrayList<>();

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public boolean isMultiBranch() {
        return multiBranch;
    }

    public void setMultiBranch(boolean multiBranch) {
        this.multiBranch = multiBranch;
    }

    public boolean isAsstAct() {
        return asstAct;
    }

    public void setAsstAct(boolean asstAct) {
        this.asstAct = asstAct;
    }

    public List<DynamicExtractFieldValueSet> getFieldValueSetList() {
        return fieldValueSetList;
    }

    public void setFieldValueSetList(List<DynamicExtractFieldValueSet> fieldValueSetList) {
        this.fieldValueSetList = fieldValueSetList;
    }

}
