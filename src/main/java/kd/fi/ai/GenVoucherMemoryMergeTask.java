/*
 * The in-memory state of one voucher build run that merges vouchers: the bills it covers, and
 * what the builder leaves for the merge step: the built vouchers still to be merged and saved,
 * their trackers (saved with them, not by the builder), the entry order of each template and the
 * entry count of each voucher.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class GenVoucherMemoryMergeTask {
    private final String taskId;
    private final Set<Long> billIds;
    private final String entityNumber;
    private final List<DynamicObject> currTaskNeedMergeVoucher = new ArrayList<>();
    private final List<DynamicObject> trackersNotToSave = new ArrayList<>();
    private final Map<Long, List<String>> vchTplEntrySort = new HashMap<>();
    private final Map<Long, Integer> glVoucherSeqEntry = new HashMap<>();

    public GenVoucherMemoryMergeTask(String taskId, Set<Long> billIds, String entityNumber) {
        this.taskId = taskId;
        this.billIds = billIds;
        this.entityNumber = entityNumber;
    }

    public String getTaskId() {
        return taskId;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The built vouchers (gl_voucher objects, not yet saved) that the merge step merges and saves. */
    public List<DynamicObject> getCurr_task_needMergeVoucher() {
        return currTaskNeedMergeVoucher;
    }

    /** The tracker rows (ai_daptracker objects) of those vouchers, saved by the merge step. */
    public List<DynamicObject> getTrackersNotToSave() {
        return trackersNotToSave;
    }

    /** Per template id, its entry keys in order. */
    public Map<Long, List<String>> getVch_tpl_entry_sort() {
        return vchTplEntrySort;
    }

    /** Per voucher id, its number of entries. */
    public Map<Long, Integer> getGlVoucher_seq_entry() {
        return glVoucherSeqEntry;
    }
}
