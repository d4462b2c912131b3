/*
 * Reads accounting rules (fah_acctrule): the configuration saved as JSON in cfgjson, and whether
 * an accounting purpose is accounted by profit center.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahAcctRuleDaoImpl {

    /**
     * The saved configuration of a rule; a rule without one gets an empty configuration with its
     * id, so that its value set storage is always there.
     */
    public static AcctRuleCfg loadFromDBById(Long acctRuleId) {
        DynamicObject row = acctRuleId == null ? null : QueryServiceHelper.queryOne("fah_acctrule", "id,cfgjson",
                new QFilter[]{new QFilter("id", "=", acctRuleId)});
        String json = row == null ? null : row.getString("cfgjson");
        AcctRuleCfg cfg = StringUtils.isEmpty(json) ? new AcctRuleCfg() : FahSerializeHelper.fromJsonString(json, AcctRuleCfg.class);
        if (cfg.getId() == null) {
            cfg.setId(acctRuleId);
        }
        if (cfg.getDynamicExtractFieldCfgs() == null) {
            cfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
        }
        return cfg;
    }

    /** Whether the accounting purpose is accounted by profit center. */
    public static boolean isProfitCenterAcct(Long acctPurposeId) {
        DynamicObject row = QueryServiceHelper.queryOne("fah_evt_accountpurpose", "isprofitcenter",
                new QFilter[]{new QFilter("id", "=", acctPurposeId)});
        return row != null && row.getBoolean("isprofitcenter");
    }
}
