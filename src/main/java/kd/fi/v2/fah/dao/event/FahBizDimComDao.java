/*
 * Reads the custom business dimensions of orgs (t_fah_bizdim_com): the two group names an org
 * gives a business dimension group.
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FahBizDimComDao {
    /** The org's two group names for the dimension group, or null when the org has none. */
    public String[] getGroupName(Long orgId, Long bizDimGrpId) {
        return DB.query(DBRoute.of("fah"), "select fgroupname1, fgroupname2 from t_fah_bizdim_com where forgid = ? and fbizdimgrpid = ?",
                new Object[]{orgId, bizDimGrpId}, rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
    }
}
