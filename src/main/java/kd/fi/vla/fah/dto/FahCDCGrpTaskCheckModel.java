/*
 * A CDC group task that captured an event, as the data check reads it: its id, request, data
 * change direction (0 forward, 1 reverse) and the source record range. getCDCGrpStatus reads how
 * the task ran in one database system, directly or as that system's copy of a template task.
 */
package kd.fi.vla.fah.dto;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class FahCDCGrpTaskCheckModel {
    private final Long id;
    private final Long requestId;
    private final Integer dataType;
    private final Long srcRecIdStart;
    private final Long srcRecIdEnd;

    public FahCDCGrpTaskCheckModel(Long id, Long requestId, Integer dataType, Long srcRecIdStart, Long srcRecIdEnd) {
        this.id = id;
        this.requestId = requestId;
        this.dataType = dataType;
        this.srcRecIdStart = srcRecIdStart;
        this.srcRecIdEnd = srcRecIdEnd;
    }

    public Long getId() {
        return id;
    }

    public Long getRequestId() {
        return requestId;
    }

    /** The data change direction; -2 when the task has none. */
    public int getDataType() {
        return dataType == null ? -2 : dataType;
    }

    public Long getSrcRecIdStart() {
        return srcRecIdStart;
    }

    public Long getSrcRecIdEnd() {
        return srcRecIdEnd;
    }

    /** (status, start time, end time) of this task in the system; all null when the system has no such task. */
    public ThreeTuple<String, Date, Date> getCDCGrpStatus(Long databaseSystemId) {
        ThreeTuple<String, Date, Date> status = new ThreeTuple<>(null, null, null);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), FAHCommonConstant.FI, "select fstatus, fstarttime, fendtime from t_fah_cdc_grptask"
                + " where (fid = ? or fsrcrefid = ?) and fschemeid = ?", new Object[]{id, id, databaseSystemId})) {
            for (Row r : ds) {
                status = new ThreeTuple<>(r.getString("fstatus"), r.getDate("fstarttime"), r.getDate("fendtime"));
            }
        }
        return status;
    }
}
