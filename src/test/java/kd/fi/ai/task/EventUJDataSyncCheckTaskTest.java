/*
 * Runs the event and UJ sync check task through the Runner over seeded event headers, UJ main rows
 * and CDC change rows, then checks which repair group tasks it schedules and which UJ rows it
 * flags as deleted. Both tests seed one enabled jdbc data system with ujsync on and pass a one-day
 * look-back, so only event rows created within that day are compared.
 */
package kd.fi.ai.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class EventUJDataSyncCheckTaskTest {
    /** Waits out the task's three 20-second polls of the repair group tasks, as the task does. */
    @Test
    void schedulesCdcRepairForMismatchedEventsAndMarksOrphanedRowsDeleted() {
        // Events 101 to 105 are seeded. 101 has a matching UJ row, 102 has none, and 103 has a UJ
        // row but different fbizdatastatus and fstatus values. 104 is already listed in
        // t_fah_cdc_changed_evts, and 105 is five days old, outside the one-day window. UJ row 3
        // points at event 999, which has no header.
        Runner.Result r = Runner.run("{'data': {'fah_ck_basedatasystem': [{'id': 1, 'dbtype': 'jdbc', 'dbroute': 'fah_ck', 'enable': '1', 'ujsync': '1'}]},"
                + " 'sql': [\"insert into t_fah_event_header (fid, fcreatetime, fcreatestage, fcreatestatus, fbizdatastatus, fstatus) values"
                + " (101, current_timestamp, '3', '2', '4', '4'), (102, current_timestamp, '3', '2', '4', '4'), (103, current_timestamp, '3', '2', '6', '9'),"
                + " (104, current_timestamp, '3', '2', '4', '4'), (105, dateadd(day, -5, current_timestamp), '3', '2', '4', '4')\","
                + " \"insert into t_fah_uj_main (fid, fsrceventid, fdeleted_flag_ck, fcreatetime) values (1, 101, '0', current_timestamp),"
                + " (2, 103, '0', current_timestamp), (3, 999, '0', current_timestamp)\","
                + " \"insert into t_fah_cdc_changed_evts (fsrcrecid, fstatus, fopertype) values (104, '0', '1')\"],"
                + " 'open': {'task': 'kd.fi.ai.task.EventUJDataSyncCheckTask', 'params': {'dayago': '1'}}}");
        assertEquals(Arrays.asList("redoSync: system 1, 2 group tasks"), r.actions);
        // The comma after the scheme id keeps ids such as 10 or 11 from matching.
        List<String> schemeTasks = r.changes.stream().filter(c -> c.startsWith("+ t_fah_cdc_grptask {") && c.contains("fschemeid=1,"))
                .collect(Collectors.toList());
        assertEquals(2, schemeTasks.size());
        // Only 102 and 103 get repair tasks, in id order: the event without a UJ row gets change
        // type 0, and the one whose values differ gets change type 1.
        assertTrue(schemeTasks.get(0).contains("fsrcrecid_start=102") && schemeTasks.get(0).contains("fdatachangetype=0"), schemeTasks.get(0));
        assertTrue(schemeTasks.get(1).contains("fsrcrecid_start=103") && schemeTasks.get(1).contains("fdatachangetype=1"), schemeTasks.get(1));
        // The orphan flag is written after the group tasks, so it is the last recorded change.
        String last = r.changes.get(r.changes.size() - 1);
        assertTrue(last.startsWith("~ t_fah_uj_main {fid=3,") && last.contains("fdeleted_flag_ck=1"), last);
    }

    @Test
    void marksOrphanedRowsDeletedEvenWithNoEventsInTheWindow() {
        Runner.Result r = Runner.run("{'data': {'fah_ck_basedatasystem': [{'id': 1, 'dbtype': 'jdbc', 'dbroute': 'fah_ck', 'enable': '1', 'ujsync': '1'}]},"
                + " 'sql': [\"insert into t_fah_uj_main (fid, fsrceventid, fdeleted_flag_ck, fcreatetime) values (3, 999, '0', current_timestamp)\"],"
                + " 'open': {'task': 'kd.fi.ai.task.EventUJDataSyncCheckTask', 'params': {'dayago': '1'}}}");
        // With no event in the window, no group task is written, but the UJ row pointing at a
        // missing event is still flagged.
        assertEquals(1, r.changes.size(), String.valueOf(r.changes));
        assertTrue(r.changes.get(0).startsWith("~ t_fah_uj_main {fid=3,") && r.changes.get(0).contains("fdeleted_flag_ck=1"), r.changes.get(0));
    }
}
