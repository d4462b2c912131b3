/* Constants shared by the accounting hub: the database route of its tables. */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

public class FAHCommonConstant {
    /** Route of the accounting integration (ai) and hub tables. */
    public static final DBRoute AI = DBRoute.of("ai");
}
