/*
 * Stand-in for an engine of the wider product: the retry of a database system's universal journal
 * sync, which reruns the failed CDC group tasks (a deep retry first clears the system's synced
 * journal rows). This plain stand-in puts the system's failed and pending group tasks back to not
 * started, clears the journal on a deep retry, and reports the retry in the run's actions.
 */
package kd.fi.vla.fah.tasks;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

public class FahUJRedoASyncTask {
    private final Long databaseSystemId;
    private final Boolean deepClean;

    public FahUJRedoASyncTask(Long databaseSystemId, Boolean deepClean) {
        this.databaseSystemId = databaseSystemId;
        this.deepClean = deepClean;
    }

    /** Queues the retry; returns an error message, or null. */
    public String redoTask() {
        if (databaseSystemId == null) {
            return "请填写数据库体系。";
        }
        int tasks = DB.update(DBRoute.of("fi"), "update t_fah_cdc_grptask set fstatus = '0' where fschemeid = ? and fstatus in ('0', '8')",
                new Object[]{databaseSystemId});
        if (Boolean.TRUE.equals(deepClean)) {
            DB.execute(DBRoute.of("fah_ck"), "delete from t_fah_uj_main", null);
        }
        DB.execute(DBRoute.of("fi"), "update t_fah_ck_basedatasystem set finitsyncstatus = '2' where fid = ?", new Object[]{databaseSystemId});
        Host.record("redoSync: system " + databaseSystemId + ", " + tasks + " group tasks" + (Boolean.TRUE.equals(deepClean) ? ", deep clean" : ""));
        return null;
    }
}
