/*
 * Writes the staged data of reversal transactions: deleting staged subledger entries together
 * with their tracker rows.
 */
package kd.fi.v2.fah.dao.engine.reverse;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ReverseBillDataTaskDaoImpl {
    private ReverseBillDataTaskDaoImpl() {
    }

    /** Deletes the staged subledger entries with these ids and their tracker rows. */
    public static void deleteXlaBy(Object[] xlaIds) {
        if (xlaIds == null || xlaIds.length == 0) {
            return;
        }
        DeleteServiceHelper.delete("fah_subledger_tmp", new QFilter("id", "in", xlaIds).toArray());
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < xlaIds.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        DB.execute(DBRoute.of("fah"), "delete from t_fah_evt_tracker where fxlaid in (" + marks + ")", xlaIds);
    }
}
