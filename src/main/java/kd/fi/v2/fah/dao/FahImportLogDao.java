/* Data access of the accounting hub's import logs. */
package kd.fi.v2.fah.dao;

import kd.bos.db.DB;

public class FahImportLogDao {
    /** A new id, unique across tables, for an import batch. */
    public static Long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
