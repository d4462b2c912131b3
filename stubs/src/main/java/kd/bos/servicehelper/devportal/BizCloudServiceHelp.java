/* Stand-in for the host platform: the business clouds of the development portal, read from bos_devportal_bizcloud in the store. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name", null, "id");
    }
}
