/* Stand-in for the host platform: the development portal's clouds, from the run's store. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {
    /** Every cloud with its id, number and name, by number. */
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name", null, "number");
    }
}
