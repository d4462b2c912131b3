/* Generates event data for performance tests, and the parameters that insert it into the event tables. */
package kd.fi.v2.fah.formplugin.devtools.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventDto;

public class PerformanceUtil {
    /** headSize event headers with lineSize line ids each, all with new ids, in the request's org. */
    public static List<FahEventDto> getEventDtos(Integer headSize, Integer lineSize) {
        List<FahEventDto> events = new ArrayList<>(headSize);
        long[] ids = DB.genLongIds("t_fah_event_header", headSize);
        Date now = new Date();
        for (int i = 0; i < headSize; i++) {
            FahEventDto dto = new FahEventDto();
            dto.setFid(ids[i]);
            dto.setNumber("PT-" + ids[i]);
            dto.setOrgId(RequestContext.get().getOrgId());
            dto.setSrcBillId(ids[i]);
            dto.setSrcBillNo("PTB-" + (i + 1));
            dto.setBizDate(now);
            for (long lineId : DB.genLongIds("t_fah_event_line", lineSize)) {
                dto.getLineIds().add(lineId);
            }
            events.add(dto);
        }
        return events;
    }

    /**
     * Key: one parameter row per header, in the column order of t_fah_event_header's insert (fid
     * .. fpartitiongrpcode); value: one row per line (fentryid, fid, fseq).
     */
    public static PairTuple<List<Object[]>, List<Object[]>> generateInsertParams(List<FahEventDto> events) {
        List<Object[]> heads = new ArrayList<>(events.size());
        List<Object[]> lines = new ArrayList<>();
        long user = RequestContext.get().getCurrUserId();
        for (FahEventDto e : events) {
            heads.add(new Object[]{e.getFid(), e.getNumber(), e.getOrgId(), "0", 0L, "perf_test", e.getSrcBillNo(),
                    e.getSrcBillId(), " ", 0L, 0L, 0L, e.getBizDate(), e.getBizDate(), 0L, 1, 0L, 1,
                    e.getLineIds().size(), "0", "0", "1", "0", "0", 0L, "0", e.getBizDate(), e.getBizDate(), user, user,
                    0L, "0"});
            int seq = 1;
            for (Long lineId : e.getLineIds()) {
                lines.add(new Object[]{lineId, e.getFid(), seq++});
            }
        }
        return new PairTuple<>(heads, lines);
    }
}
