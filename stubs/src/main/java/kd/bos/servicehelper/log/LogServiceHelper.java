/* Stand-in for the host platform: the operation log service; each entry is recorded in the run's action list. */
package kd.bos.servicehelper.log;

import kd.bos.host.Host;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        Host.record("operationLog: " + info.getBizObjID() + " " + info.getOpName() + ": " + info.getOpDescription());
    }
}
