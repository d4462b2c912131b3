/*
 * Reads the state of the initial data synchronisation of a database system: its status, the CDC
 * group tasks per sync type and status, the ledger model sync tasks, the exception texts of failed
 * tasks, and the schemes whose ledger models the system feeds.
 */
package kd.fi.vla.fah.dao.vla;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.drivers.common.FahDatabaseInfoDao;

public class FahUJInitSyncDataDao {
    private static final String ALGO = FahUJInitSyncDataDao.class.getName();

    private FahUJInitSyncDataDao() {
    }

    /** The first enabled system that syncs the universal journal, or -1 when there is none. */
    public static long getEnableBaseDataSystem() {
        List<Long> ids = FahDatabaseInfoDao.getInstance().getActiveDataBaseSystemIds_for_UJSync();
        return ids.isEmpty() ? -1L : ids.get(0);
    }

    /** The system's initial sync status ("0" not started, "2" running, "4" done, "8" failed), or null. */
    public static String queryBaseSystemStatus(long systemId) {
        String status = null;
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select finitsyncstatus from t_fah_ck_basedatasystem where fid = ?",
                new Object[]{systemId})) {
            for (Row r : ds) {
                status = r.getString("finitsyncstatus");
            }
        }
        return status;
    }

    /** (sync type, status, number of group tasks) of the system's CDC group tasks. */
    public static List<ThreeTuple<String, String, Integer>> queryCDCTypeAndStatus(long systemId) {
        List<ThreeTuple<String, String, Integer>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fcdctype, fstatus, count(*) cnt from t_fah_cdc_grptask"
                + " where fschemeid = ? group by fcdctype, fstatus order by fcdctype, fstatus", new Object[]{systemId})) {
            for (Row r : ds) {
                rows.add(new ThreeTuple<>(r.getString("fcdctype"), r.getString("fstatus"), r.getInteger("cnt")));
            }
        }
        return rows;
    }

    /**
     * The ledger models that have sync tasks in the system, in id order; the (model, status,
     * number of tasks) counts are added to tasks.
     */
    public static List<Long> queryVlaModelSyncTask(long systemId, List<ThreeTuple<Long, String, Integer>> tasks) {
        Set<Long> models = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fmodelid, fstatus, count(*) cnt from t_fah_vla_synctask"
                + " where fschemeid = ? group by fmodelid, fstatus order by fmodelid, fstatus", new Object[]{systemId})) {
            for (Row r : ds) {
                models.add(r.getLong("fmodelid"));
                tasks.add(new ThreeTuple<>(r.getLong("fmodelid"), r.getString("fstatus"), r.getInteger("cnt")));
            }
        }
        return new ArrayList<>(models);
    }

    /** The distinct exception texts of the system's failed group tasks, one per line; null when none failed. */
    public static String getInitSyncExceptionInfo(long systemId) {
        Set<String> texts = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select ferrorinfo from t_fah_cdc_grptask where fschemeid = ?"
                + " and fstatus = '8' order by fseqno", new Object[]{systemId})) {
            for (Row r : ds) {
                if (r.getString("ferrorinfo") != null && !r.getString("ferrorinfo").trim().isEmpty()) {
                    texts.add(r.getString("ferrorinfo").trim());
                }
            }
        }
        return texts.isEmpty() ? null : String.join("\n", texts);
    }

    /** Model id to the message of its failed sync task in the system. */
    public static Map<Long, String> getVlaModelSyncExceptionInfo(long systemId) {
        Map<Long, String> messages = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fmodelid, fmessage from t_fah_vla_synctask"
                + " where fschemeid = ? and fstatus = '8' order by fmodelid", new Object[]{systemId})) {
            for (Row r : ds) {
                messages.put(r.getLong("fmodelid"), r.getString("fmessage"));
            }
        }
        return messages;
    }

    /** The schemes ledger models may take their data from when reading this system: the system itself while it is enabled. */
    public static List<Long> getVLASchemeIds(long systemId) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO, FAHCommonConstant.FI, "select fid from t_fah_ck_basedatasystem where fid = ? and fenable = '1'",
                new Object[]{systemId})) {
            for (Row r : ds) {
                ids.add(r.getLong("fid"));
            }
        }
        return ids;
    }
}
