/*
 * Constants shared by the accounting hub: the database routes of its tables (the voucher-building
 * app, the accounting hub itself and the finance cloud); every route reaches the same store here.
 */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

public class FAHCommonConstant {
    /** The route of the voucher-building (ai) tables. */
    public static final DBRoute AI = DBRoute.of("ai");
    /** The route of the accounting hub's own tables. */
    public static final DBRoute FAH = DBRoute.of("fah");
    /** The route of the finance cloud's tables. */
    public static final DBRoute FI = DBRoute.of("fi");

    private FAHCommonConstant() {
    }
}
