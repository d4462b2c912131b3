/*
 * Reports the progress of a voucher building step of a request (grouping and merging vouchers, or
 * pushing them to the general ledger); onTaskErrorEnd marks the request task as failed and ended.
 */
package kd.fi.v2.fah.task.context;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class BuildVoucherReportInfoContext {
    /** The voucher building steps a report is made for. */
    public enum ReportBuildType {
        GROUPMERGEVOUCHER,
        PUSHGLVOUCHER
    }

    private final Long requestId;
    private final String reportKey;
    private final ReportBuildType buildType;

    public BuildVoucherReportInfoContext(Long requestId, String reportKey, ReportBuildType buildType) {
        this.requestId = requestId;
        this.reportKey = reportKey;
        this.buildType = buildType;
    }

    public void onTaskErrorEnd() {
        DB.update(DBRoute.of("fah"), "update t_fah_request_task set fstatus = ?, fendtime = ? where fid = ?",
                new Object[]{TaskStatusEnum.FAILURE.getCodeStringValue(), new Date(), requestId});
    }
}
