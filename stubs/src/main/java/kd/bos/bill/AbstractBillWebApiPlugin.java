/* Stand-in for the host platform: the base of web API plugins; the host hands each call's parameters to doCustomService. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public abstract ApiResult doCustomService(Map<String, Object> params);
}
