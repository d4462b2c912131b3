/*
 * Writes external data records (ai_event): marks records expired (status "2"), in the record
 * table or in a new-application model's own table, and deletes what voucher building keeps for
 * them: their data blocks (t_ai_eventblock) and the entry data whose import was not finished
 * (t_ai_evententry_tmp, or the model table's "_tmp" table for a new-application model).
 */
package kd.fi.v2.fah.dao.biz;

import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class ExtDataSaveHelper {
    /** The status of a record that may no longer be used. */
    public static final String STATUS_EXPIRED = "2";
    private static final DBRoute FI = DBRoute.of("fi");

    private ExtDataSaveHelper() {
    }

    public static void updateToExpired(Collection<Long> eventIds) {
        updateToExpired("t_ai_event", "fid", eventIds);
    }

    /** Expires the rows of a model's own table by their record numbers. */
    public static void updateToExpired(String tableName, Collection<String> numbers) {
        updateToExpired(tableName, "fnumber", numbers);
    }

    private static void updateToExpired(String table, String keyColumn, Collection<?> keys) {
        if (keys.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("update " + table + " set fstatus = ? where", STATUS_EXPIRED);
        sql.appendIn(keyColumn, keys.toArray());
        DB.update(FI, sql.getSql(), sql.getParams());
    }

    public static void deleteBlock(Collection<Long> eventIds) {
        delete("t_ai_eventblock", eventIds);
    }

    public static void deleteUnfinishedEntryData(Collection<Long> eventIds, String modelNumber, boolean isNewExtDataModel) {
        String table = isNewExtDataModel ? DataModelDaoImpl.getTableName(modelNumber) + "_tmp" : "t_ai_evententry_tmp";
        if (DB.exitsTable(FI, table)) {
            delete(table, eventIds);
        }
    }

    private static void delete(String table, Collection<Long> eventIds) {
        if (eventIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from " + table + " where");
        sql.appendIn("feventid", eventIds.toArray());
        DB.update(FI, sql.getSql(), sql.getParams());
    }
}
