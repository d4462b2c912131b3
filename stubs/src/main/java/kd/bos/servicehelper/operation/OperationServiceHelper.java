/*
 * Stand-in for the host platform: runs an operation of an entity on stored objects outside any
 * form. The operation's own plugins are another application's; the stand-in records the call and
 * answers with success for the objects that exist and an error for each that does not.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        Host.record("executeOperate: " + entity + "." + operationKey + " " + Arrays.toString(pks));
        OperationResult result = new OperationResult();
        boolean success = true;
        for (Object pk : pks) {
            if (QueryServiceHelper.exists(entity, pk)) {
                result.getSuccessPkIds().add(pk);
            } else {
                success = false;
                result.addErrorInfo(new OperateErrorInfo(pk + " 不存在", pk));
            }
        }
        result.setSuccess(success);
        return result;
    }
}
