/*
 * What one push of vouchers to the general ledger works on: the voucher ids, the reversal state
 * they go with, the batch size, the job, the voucher tracker and the report, and what it hands
 * back: the vouchers that needed no push.
 */
package kd.fi.v2.fah.models.context;

import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

public class GLTaskVoucherPushContext {
    private final List<Long> voucherIds;
    private final EventReverseStatusEnum reverseStatus;
    private final int batchSize;
    private final FahJobContext jobContext;
    private FahVoucherTrackerContext tracker;
    private BuildVoucherReportInfoContext reportContext;
    private int preSaveMaxSize;
    private final List<Long> notPushVoucher = new ArrayList<>();

    public GLTaskVoucherPushContext(List<Long> voucherIds, EventReverseStatusEnum reverseStatus, int batchSize, FahJobContext jobContext) {
        this.voucherIds = voucherIds;
        this.reverseStatus = reverseStatus;
        this.batchSize = batchSize;
        this.jobContext = jobContext;
    }

    public List<Long> getVoucherIds() {
        return voucherIds;
    }

    public EventReverseStatusEnum getReverseStatus() {
        return reverseStatus;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public FahJobContext getJobContext() {
        return jobContext;
    }

    public FahVoucherTrackerContext getTracker() {
        return tracker;
    }

    public void setTracker(FahVoucherTrackerContext tracker) {
        this.tracker = tracker;
    }

    public BuildVoucherReportInfoContext getReportContext() {
        return reportContext;
    }

    public void setReportContext(BuildVoucherReportInfoContext reportContext) {
        this.reportContext = reportContext;
    }

    public int getPreSaveMaxSize() {
        return preSaveMaxSize;
    }

    public void setPreSaveMaxSize(int preSaveMaxSize) {
        this.preSaveMaxSize = preSaveMaxSize;
    }

    /** The vouchers the push left out because they need no general ledger voucher. */
    public List<Long> getNotPushVoucher() {
        return notPushVoucher;
    }
}
