/* Stand-in for the host platform: hands out new ids from the run's store. */
package kd.bos.orm.sequence;

import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    /** Fills the array with count new ids for the entity and returns it. */
    public Long[] getSequences(Long[] ids, String entity, int count) {
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
