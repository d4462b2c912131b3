/*
 * The background job behind the bill-processing progress dialog: it hands the bills to the
 * subledger and voucher building engine (generation, reversal or voucher deletion, as the
 * operation says) and reports through the distributed cache entry named by the progress tag: a
 * JSON map with the percentage (currProgress), its message (_info) and error (_error), and at
 * 100 the engine's result (operationResult) and the bill ids (billIds). A "stop" flag the dialog
 * sets before the engine starts ends the job without processing.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;

public class MyTask implements Runnable {
    private final RequestContext requestContext;
    private final Set<Object> billIds;
    private final String entityId;
    private final String progressTag;
    private final String opKey;
    private final String option;
    private final boolean isReverse;
    private final String requestId;

    public MyTask(RequestContext requestContext, Set<Object> billIds, String entityId, String progressTag, String opKey,
                  String option, boolean isReverse, String requestId) {
        this.requestContext = requestContext;
        this.billIds = billIds;
        this.entityId = entityId;
        this.progressTag = progressTag;
        this.opKey = opKey;
        this.option = option;
        this.isReverse = isReverse;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        Map<String, Object> status = new HashMap<>();
        status.put(ProcessBillDataProgressPlugin.CURRTASKKEY, 10);
        status.put(ProcessBillDataProgressPlugin.CURRTASKKEY + "_info", String.format(ResManager.loadKDString(
                "正在处理%1$d张单据。", "MyTask_0", "fi-ai-formplugin"), billIds == null ? 0 : billIds.size()));
        String current = cache.get(progressTag);
        Map<?, ?> asked = current == null ? null : SerializationUtils.fromJsonString(current, Map.class);
        cache.put(progressTag, SerializationUtils.toJsonString(status));
        if (asked != null && Boolean.TRUE.equals(asked.get("stop"))) {
            status.put(ProcessBillDataProgressPlugin.CURRTASKKEY, 100);
            status.put(ProcessBillDataProgressPlugin.CURRTASKKEY + "_error", ResManager.loadKDString("任务已停止。", "MyTask_1", "fi-ai-formplugin"));
            cache.put(progressTag, SerializationUtils.toJsonString(status));
            return;
        }
        String returnData = BuildXLAAndGLUtils.buildXLAAndGL(entityId, billIds, opKey, isReverse, requestId);
        OperationResult result = BuildXLAAndGLUtils.buildResult(option, returnData, new OperationResult());
        status.put(ProcessBillDataProgressPlugin.CURRTASKKEY, 100);
        status.put(ProcessBillDataProgressPlugin.CURRTASKKEY + "_info", ResManager.loadKDString("处理完成。", "MyTask_2", "fi-ai-formplugin"));
        if (!result.isSuccess()) {
            status.put(ProcessBillDataProgressPlugin.CURRTASKKEY + "_error", result.getMessage());
        }
        status.put("operationResult", returnData);
        status.put("billIds", SerializationUtils.toJsonString(billIds));
        cache.put(progressTag, SerializationUtils.toJsonString(status));
    }
}
