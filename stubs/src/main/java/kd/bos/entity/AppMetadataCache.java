/* Stand-in for the host platform: applications by number, from bos_devportal_bizapp; an application not stored there keeps its number as id. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appNumber).toArray());
        return new AppInfo(app == null ? appNumber : app.getString("id"), appNumber);
    }
}
