/*
 * Tracks the preview vouchers of a request on their way to the general ledger: each voucher's
 * staged subledger records (xla ids), and the vouchers that may need no push.
 */
package kd.fi.v2.fah.models.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FahVoucherTrackerContext {
    private final Long requestId;
    private final Map<Long, Set<Long>> voucherIdAndXlaIdMap = new LinkedHashMap<>();
    private List<Long> notPushVoucherIds_maybe = new ArrayList<>();

    public FahVoucherTrackerContext(Long requestId) {
        this.requestId = requestId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public Map<Long, Set<Long>> getVoucherIdAndXlaIdMap() {
        return voucherIdAndXlaIdMap;
    }

    public List<Long> getNotPushVoucherIds_maybe() {
        return notPushVoucherIds_maybe;
    }

    public void setNotPushVoucherIds_maybe(List<Long> notPushVoucherIds_maybe) {
        this.notPushVoucherIds_maybe = notPushVoucherIds_maybe;
    }
}
