/*
 * Writes CDC records that make the universal journal sync pick events up again: a request task,
 * and under the template scheme one group task per batch of events (the batch's id range and
 * count) with one entry per event.
 */
package kd.fi.vla.fah.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class FahCDCEventHeaderInsertUtil {
    private FahCDCEventHeaderInsertUtil() {
    }

    /**
     * Creates the template request task and its group tasks for the events, sorted by id and cut
     * into batches of batchSize, and returns the request task's id. The scheme is the business
     * scheme the repair is for; it is recorded on the request as its source.
     */
    public static long insertEventHeaderCDCRecords(long schemeId, List<Long> eventIds, int batchSize, String dataChangeType) {
        long templateSchemeId = FAHCommonConstant.getTemplate_Universal_Journal_SchemeId();
        long requestId = insertRequest(templateSchemeId, eventIds.size(), schemeId);
        List<Long> sorted = new ArrayList<>(eventIds);
        Collections.sort(sorted);
        Date now = new Date();
        int seq = 0;
        for (int i = 0; i < sorted.size(); i += batchSize) {
            List<Long> batch = sorted.subList(i, Math.min(i + batchSize, sorted.size()));
            long grpId = DB.genLongId("t_fah_cdc_grptask");
            DB.execute(FAHCommonConstant.FI, "insert into t_fah_cdc_grptask (fid, fschemeid, frequestid, fcdctype, freccnt, fseqno,"
                    + " fsrcrecid_start, fsrcrecid_end, fcreatetime, fmodifytime, fstatus, fdatachangetype, finstanceid, fsrcrefid)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{grpId, templateSchemeId, requestId, "9", batch.size(),
                    ++seq, batch.get(0), batch.get(batch.size() - 1), now, now, "0", dataChangeType, " ", 0L});
            List<Object[]> entries = new ArrayList<>();
            for (Long eventId : batch) {
                entries.add(new Object[]{grpId, eventId});
            }
            DB.executeBatch(FAHCommonConstant.FI, "insert into t_fah_cdc_grptask_en (fid, fsrcrecid) values (?, ?)", entries);
        }
        return requestId;
    }

    /** Creates a request task of the scheme for the events and returns its id. */
    public static long insertCDCRequestTask(long schemeId, List<Long> eventIds) {
        return insertRequest(schemeId, eventIds.size(), 0L);
    }

    private static long insertRequest(long schemeId, int recordCount, long sourceSchemeId) {
        long requestId = DB.genLongId("t_fah_cdc_request_task");
        DB.execute(FAHCommonConstant.FI, "insert into t_fah_cdc_request_task (fid, fschemeid, fparenttaskid, freccnt, fsrcschemeid, fstatus,"
                + " fcreatetime) values (?, ?, ?, ?, ?, ?, ?)", new Object[]{requestId, schemeId, 0L, recordCount, sourceSchemeId, "0", new Date()});
        return requestId;
    }
}
