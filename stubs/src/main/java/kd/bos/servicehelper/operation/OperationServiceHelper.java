/*
 * Stand-in for the host platform: runs an operation of an entity outside any form. On stored
 * objects given by id, the operation's own plugins are another application's; the stand-in records
 * the call and answers with success for the objects that exist and an error for each that does not.
 * On objects given whole, "save" writes them to the store and "delete" removes them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Orm;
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

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operateKey)) {
            for (DynamicObject obj : objects) {
                result.getSuccessPkIds().add(Orm.save(obj));
            }
            result.setSuccess(true);
        } else if ("delete".equals(operateKey)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject obj : objects) {
                pks.add(obj.getPkValue());
            }
            Orm.delete(Orm.type(entity), pks);
            result.getSuccessPkIds().addAll(pks);
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setMessage("operation " + operateKey + " is not available for " + entity);
        }
        return result;
    }
}
