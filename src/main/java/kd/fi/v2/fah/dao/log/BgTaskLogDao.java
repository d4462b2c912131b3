/*
 * Writes background task logs (fah_bgtask_log): the task's type, state, user and time, and one
 * entry row per log line.
 */
package kd.fi.v2.fah.dao.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class BgTaskLogDao {

    /** Saves a task log; each line is {LogLevelEnum level, TaskStatusEnum state, String message}. */
    public static void saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum status, List<Object[]> lines) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fah_bgtask_log");
        log.set("tasktype", taskType.getStringValue());
        log.set("status", status.getCodeStringValue());
        log.set("creator_id", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        for (Object[] line : lines) {
            DynamicObject row = new DynamicObject(log.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            row.set("loglevel", String.valueOf(line[0]));
            row.set("linestatus", ((TaskStatusEnum) line[1]).getCodeStringValue());
            row.set("message", line[2]);
            log.getDynamicObjectCollection("entryentity").add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
