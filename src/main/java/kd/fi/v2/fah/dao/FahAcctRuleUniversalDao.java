/*
 * Reads the universal accounting rules (fah_acctrule_universal), one per source bill.
 */
package kd.fi.v2.fah.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahAcctRuleUniversalDao {

    /** The id of the source bill's universal accounting rule, or 0 when it has none. */
    public static Long getUniversalAcctRuleId(String billNumber) {
        DynamicObject rule = QueryServiceHelper.queryOne("fah_acctrule_universal", "id",
                new QFilter[]{new QFilter("srcbilltype", "=", billNumber)});
        return rule == null ? 0L : rule.getLong("id");
    }
}
