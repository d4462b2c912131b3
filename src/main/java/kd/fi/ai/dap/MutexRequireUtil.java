/*
 * Mutual exclusion for voucher building: before an operation works on records (bills, external
 * data) it locks them, so that two operations never build, import or expire the same record at
 * once. A lock is a row (entity, key) in t_ai_dapmutex, visible to every server of the tenant;
 * keys already locked by another operation, also one that another server locks at the same
 * moment, are not granted.
 */
package kd.fi.ai.dap;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class MutexRequireUtil {
    private static final DBRoute FI = DBRoute.of("fi");

    private MutexRequireUtil() {
    }

    /** Locks the given keys of external data records; returns the keys that were granted. */
    public static Set<Object> eventRequireMutex(String entity, Collection<String> keys) {
        return require(entity, keys);
    }

    /** Locks the given bills of a bill type; returns the ids that were granted. */
    public static Set<Object> requireMutex(Collection<?> billIds, String entity) {
        return require(entity, billIds);
    }

    private static synchronized Set<Object> require(String entity, Collection<?> keys) {
        Set<Object> granted = new LinkedHashSet<>();
        if (keys == null || keys.isEmpty()) {
            return granted;
        }
        Set<String> held = new HashSet<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fkey from t_ai_dapmutex where fentity = ? and", entity);
        Object[] texts = keys.stream().map(String::valueOf).toArray();
        sql.appendIn("fkey", texts);
        try (DataSet ds = DB.queryDataSet(MutexRequireUtil.class.getName(), FI, sql)) {
            for (Row row : ds) {
                held.add(row.getString("fkey"));
            }
        }
        for (Object key : keys) {
            if (held.add(String.valueOf(key))) {
                try {
                    DB.update(FI, "insert into t_ai_dapmutex (fentity, fkey) values (?, ?)", new Object[]{entity, String.valueOf(key)});
                    granted.add(key);
                } catch (RuntimeException e) {
                    // Another server locked the key since the select: the primary key refuses the row.
                    if (!(e.getCause() instanceof SQLIntegrityConstraintViolationException)) {
                        throw e;
                    }
                }
            }
        }
        return granted;
    }

    /** Releases locks taken by this operation. */
    public static synchronized void batchReleaseForScheme(Collection<?> keys, String entity) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_ai_dapmutex where fentity = ? and", entity);
        sql.appendIn("fkey", keys.stream().map(String::valueOf).toArray());
        DB.update(FI, sql.getSql(), sql.getParams());
    }
}
