/*
 * Stand-in for a remote service: calls to other applications' micro services. This plain
 * stand-in records the call in the run's actions and answers a successful
 * FahBaseServiceResult; the setting "mservice.fail.<service>.<method>" makes it answer a failure
 * with that text.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.host.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Host.record("invokeBizService: " + cloudId + "." + appId + "." + serviceName + "." + methodName + " " + Arrays.toString(params));
        FahBaseServiceResult result = new FahBaseServiceResult();
        String failure = System.getProperty("mservice.fail." + serviceName + "." + methodName);
        if (failure != null) {
            result.resultStatus = FahServiceResultStatusEnum.Failed;
            result.setMsg(failure);
        } else {
            result.setMsg("ok");
        }
        return result;
    }
}
