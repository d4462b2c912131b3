/*
 * A voucher build scheme as the build wizard hands it to the voucher builder: the chosen books
 * with their source bills, the operation and build type to run, the id that ties progress to the
 * calling page, whether templates were matched exactly beforehand, and the in-memory merge task
 * of the run (not serialized).
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.ai.GenVoucherMemoryMergeTask;

public class BuildVchScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<SelectedAcctBook> selectedBooks = new ArrayList<>();
    private String asyncId;
    private String opr;
    private String buildType;
    private boolean exactMatchedVchTemplate;
    private transient GenVoucherMemoryMergeTask gvMemory;

    public List<SelectedAcctBook> getSelectedBooks() {
        return selectedBooks;
    }

    public void setSelectedBooks(List<SelectedAcctBook> selectedBooks) {
        this.selectedBooks = selectedBooks;
    }

    public String getAsyncId() {
        return asyncId;
    }

    public void setAsyncId(String asyncId) {
        this.asyncId = asyncId;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    /** "C" builds vouchers (create); the builder's other types preview or check. */
    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public boolean isExactMatchedVchTemplate() {
        return exactMatchedVchTemplate;
    }

    public void setExactMatchedVchTemplate(boolean exactMatchedVchTemplate) {
        this.exactMatchedVchTemplate = exactMatchedVchTemplate;
    }

    @JSONField(serialize = false, deserialize = false)
    public GenVoucherMemoryMergeTask getGvMemory() {
        return gvMemory;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setGvMemory(GenVoucherMemoryMergeTask gvMemory) {
        this.gvMemory = gvMemory;
    }
}
