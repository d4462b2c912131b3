/*
 * Writes an entry of the business operation log for an entity: the operation's name and a
 * description of what it did, by the current user in the current org.
 */
package kd.fi.v2.fah.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public class OperationLogUtils {

    public static void addLog(String entityNumber, String opName, String description) {
        AppLogInfo info = new AppLogInfo();
        info.setBizObjID(entityNumber);
        info.setOpName(opName);
        info.setOpDescription(description);
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOrgID(RequestContext.get().getOrgId());
        info.setOpTime(new Date());
        LogServiceHelper.addLog(info);
    }

    /** A log entry about one record of the entity: its id and number go in front of the description. */
    public static void addLog(String entityNumber, String pkId, String number, String opName, String description) {
        addLog(entityNumber, opName, "[" + pkId + " " + number + "] " + description);
    }
}
