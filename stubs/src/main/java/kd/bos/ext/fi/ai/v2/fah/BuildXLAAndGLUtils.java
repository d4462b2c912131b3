/*
 * Stand-in for an engine of the wider product: building subledger entries (XLA) and general-ledger
 * vouchers from source bills, deleting them, and reading the result text the engine and its
 * services answer with. The stand-in builds nothing: it accepts the bills that exist in the
 * run's store and refuses the others, and answers in the engine's result form
 * {"success", "message", "successPkIds"}.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;

public class BuildXLAAndGLUtils {
    private BuildXLAAndGLUtils() {
    }

    /**
     * Runs the operation (generation, reversal or "deletevoucher") on the bills of the entity and
     * answers with the engine's result text.
     */
    public static String buildXLAAndGL(String entityId, Collection<?> billIds, String opKey, boolean isReverse, String requestId) {
        Host.record("buildXLAAndGL: " + entityId + " " + billIds + " " + (isReverse ? "reverse" : opKey) + " request " + requestId);
        List<Object> done = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object id : billIds) {
            if (Metadata.exists(entityId) && Orm.loadOne(entityId, Long.valueOf(id.toString())) != null) {
                done.add(id);
            } else {
                missing.add(id);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", missing.isEmpty());
        result.put("message", missing.isEmpty() ? "" : "单据不存在：" + missing);
        result.put("successPkIds", done);
        return JSON.toJSONString(result);
    }

    /** Reads an engine's result text into the operation result: its success, message and the ids it did. */
    public static OperationResult buildResult(Object operate, String returnData, OperationResult result) {
        JSONObject data = JSON.parseObject(returnData);
        result.setSuccess(data.getBooleanValue("success"));
        result.setMessage(data.getString("message"));
        if (data.getJSONArray("successPkIds") != null) {
            result.getSuccessPkIds().addAll(data.getJSONArray("successPkIds"));
        }
        return result;
    }
}
