/*
 * Constants shared by the accounting hub: the database routes of its tables (the voucher-building
 * app, the accounting hub itself and the finance cloud); every route reaches the same store here.
 * It also reads the universal journal schemes configured in the system parameters: the default
 * scheme reports use, and the template scheme whose CDC records the business schemes copy.
 */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

public class FAHCommonConstant {
    /** The route of the voucher-building (ai) tables. */
    public static final DBRoute AI = DBRoute.of("ai");
    /** The route of the accounting hub's own tables. */
    public static final DBRoute FAH = DBRoute.of("fah");
    /** The route of the finance cloud's tables. */
    public static final DBRoute FI = DBRoute.of("fi");

    private FAHCommonConstant() {
    }

    /** The scheme (database system) whose universal journal the reports read when none is named. */
    public static long getDefault_Universal_Journal_SchemeId() {
        return ObjectConverterFactory.getLong(SysParamConfig.get("fah.universal.journal.default.schemeId", "0"), 0L);
    }

    /** The scheme that holds the template CDC tasks; 0 when none is configured. */
    public static long getTemplate_Universal_Journal_SchemeId() {
        return ObjectConverterFactory.getLong(SysParamConfig.get("fah.universal.journal.template.schemeId", "0"), 0L);
    }
}
