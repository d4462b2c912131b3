/*
 * The setting of one dynamic extract field: its value sets (one per branch or common dimension)
 * under a branch id, which is the key the rule configurations store it by. A multi-branch
 * setting picks among several value sets; an assistant-account setting belongs to a dimension.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.v2.fah.storage.IKeyedItem;

public class DynamicExtractFieldValueSetData implements Serializable, IKeyedItem<Long> {
    private static final long serialVersionUID = 1L;
    private Long branchId;
    private boolean multiBranch;
    private boolean asstAct;
    private List<DynamicExtractFieldValueSet> fieldValueSetList = new ArrayList<>();

    /** The key a storage keeps this setting under: its branch id. */
    @Override
    @JSONField(serialize = false)
    public Long getItemKey() {
        return branchId;
    }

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
