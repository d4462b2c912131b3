/*
 * Stand-in for an engine of the wider product: the universal journal's initial data sync
 * scheduler, which copies subledger and business data into a database system's store through CDC
 * tasks. This plain stand-in only keeps the sync lock and state its callers read: call() refuses
 * while any system is locked or the system is disabled; otherwise it locks the system, marks its
 * initial sync running (status 2) and reports the start in the run's actions.
 */
package kd.fi.vla.fah.schedule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class FahUJInitASyncDataTask {
    private final Long databaseSystemId;
    private final Boolean force;

    /** A sync of every enabled system that syncs the universal journal. */
    public FahUJInitASyncDataTask(Boolean force) {
        this(null, force);
    }

    public FahUJInitASyncDataTask(Long databaseSystemId, Boolean force) {
        this.databaseSystemId = databaseSystemId;
        this.force = force;
    }

    /** Starts the sync; returns an error message, or null when it started. */
    public String call() {
        if (!queryLockStatus().isEmpty()) {
            return "数据同步任务正在执行中，请等待任务完成。";
        }
        List<Map<String, Object>> systems = databaseSystemId == null
                ? Store.query("select fid from t_fah_ck_basedatasystem where fenable = '1' and fujsync = '1' order by fid")
                : Store.query("select fid from t_fah_ck_basedatasystem where fenable = '1' and fid = ?", databaseSystemId);
        if (systems.isEmpty()) {
            return "不存在启用的数据库体系。";
        }
        for (Map<String, Object> s : systems) {
            DB.execute(DBRoute.of("fi"), "update t_fah_ck_basedatasystem set fsynclock = '1', finitsyncstatus = '2' where fid = ?",
                    new Object[]{s.get("fid")});
            Host.record("initialSyncStarted: system " + s.get("fid") + (Boolean.TRUE.equals(force) ? " (forced)" : ""));
        }
        return null;
    }

    /** The systems whose sync lock is held. */
    public static Set<Long> queryLockStatus() {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> r : Store.query("select fid from t_fah_ck_basedatasystem where fsynclock = '1' order by fid")) {
            ids.add(((Number) r.get("fid")).longValue());
        }
        return ids;
    }

    public static void forceReleaseLock() {
        DB.execute(DBRoute.of("fi"), "update t_fah_ck_basedatasystem set fsynclock = '0' where fsynclock = '1'", null);
    }
}
