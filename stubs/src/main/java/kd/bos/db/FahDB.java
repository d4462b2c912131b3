/* Stand-in for the host platform: the accounting hub's database helpers; ids come from the run's id sequence. */
package kd.bos.db;

public class FahDB {
    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
