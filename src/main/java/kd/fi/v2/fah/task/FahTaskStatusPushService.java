/*
 * Publishes and reads the status of one background task, known by task name and task id, through
 * the distributed cache, so a task and the pages polling it share it across threads and servers.
 */
package kd.fi.v2.fah.task;

import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahTaskStatusPushService {
    private final String key;

    public FahTaskStatusPushService(String taskName, Long taskId) {
        this.key = "taskstatus_" + taskName + "_" + taskId;
    }

    public void updateStatus(int percent, String msg) {
        FahTaskStatus status = new FahTaskStatus();
        status.setPercent(percent);
        status.setMsg(msg);
        SimpleDataDistributeCacheService.getInstance().put(key, FahSerializeHelper.toJsonString(status));
    }

    /** The last pushed status, or null before the first push. */
    public FahTaskStatus getStatus() {
        String json = SimpleDataDistributeCacheService.getInstance().get(key);
        return json == null ? null : FahSerializeHelper.fromJsonString(json, FahTaskStatus.class);
    }
}
