/*
 * Reads the configurations of the dynamic extract fields (fah_dyn_extfld_cfg).
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahEventRuleCfgDAO {

    private FahEventRuleCfgDAO() {
    }

    /** Whether another configuration (not the one with this id) has the same source page and field number. */
    public static boolean isExistsSameDynExtFldCfg(Long id, Object sourcePage, String number) {
        return QueryServiceHelper.exists("fah_dyn_extfld_cfg", new QFilter[]{new QFilter("sourcepage", "=", sourcePage),
            new QFilter("number", "=", number), new QFilter("id", "!=", id == null ? 0L : id)});
    }
}
