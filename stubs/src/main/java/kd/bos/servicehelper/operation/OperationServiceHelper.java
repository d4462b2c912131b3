/*
 * Stand-in for the host platform: runs an operation on objects outside a form. "save" writes the
 * objects to the store and "delete" removes them; an object without the entity's type fails.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Orm;

public class OperationServiceHelper {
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
