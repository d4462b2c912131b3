/*
 * Reads what is registered about source bills: the write-back plugin that the source bill
 * configuration (ai_dapconfig) names for a bill type.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahRegBillDao {

    /** The write-back plugin configured for the bill type, or null. */
    public static String getDapWBPlugin(String billType) {
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "writebackplugin",
                new QFilter[]{new QFilter("billentity", "=", billType)});
        return config == null ? null : config.getString("writebackplugin");
    }
}
