/*
 * Collects the log lines of one background task run for a request and saves them as one
 * background task log (fah_bgtask_log) when the run ends: failed when any error line was added,
 * else completed. Every line names the request.
 */
package kd.fi.v2.fah.log;

import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class FahBgTaskLogger {
    private final Long requestId;
    private final BackgroundTaskTypeEnum taskType;
    private final List<Object[]> lines = new ArrayList<>();
    private boolean failed;

    public FahBgTaskLogger(Long requestId, BackgroundTaskTypeEnum taskType) {
        this.requestId = requestId;
        this.taskType = taskType;
    }

    public void addDetailEntry(String message) {
        lines.add(new Object[]{LogLevelEnum.Info, TaskStatusEnum.RUNNING, "request " + requestId + ": " + message});
    }

    public void addDetailEntryErr(String message) {
        failed = true;
        lines.add(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, "request " + requestId + ": " + message});
    }

    /** Adds the end line and saves the log. */
    public void addEndLog() {
        TaskStatusEnum status = failed ? TaskStatusEnum.FAILURE : TaskStatusEnum.COMPLETED;
        lines.add(new Object[]{LogLevelEnum.Info, status, "request " + requestId + ": end"});
        BgTaskLogDao.saveTaskLog(taskType, status, lines);
    }
}
