/*
 * Runs the report cleanup task with two parameter sets. A DaysAgo value deletes build reports
 * created before the cutoff together with their entry rows; TRUNCATE empties both report tables.
 * Each run also registers the write tables of templates' source bills that are not yet in
 * t_fah_cleantask_reg.
 */
package kd.fi.ai.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class ClearVchReportTaskTest {
    private static Runner.Result run(String params) {
        // Template 3 points at a bill with no entity object, and only the AP write table is
        // registered, in upper case.
        return Runner.run("{'data': {'bos_entityobject': [{'id': 'ar_finarbill'}, {'id': 'ap_finapbill'}],"
                + " 'ai_vchtemplate': [{'id': 1, 'sourcebill': 'ar_finarbill'}, {'id': 2, 'sourcebill': 'ap_finapbill'},"
                + " {'id': 3, 'sourcebill': 'gone_bill'}],"
                + " 'ai_buildreport': [{'id': 1, 'createtime': '2024-01-01 10:00:00', 'entryentity': [{'message': 'ok'}]},"
                + " {'id': 2, 'createtime': '2024-01-10 10:00:00'}, {'id': 3, 'createtime': '2024-02-20 10:00:00'},"
                + " {'id': 4, 'createtime': '2024-03-01 10:00:00'}]},"
                + " 'sql': ['create table t_ar_finarbill_w (fid bigint)', 'create table t_ap_finapbill_w (fid bigint)',"
                + " \"insert into t_fah_cleantask_reg (fid, ftargettablename) values (1, 'T_AP_FINAPBILL_W')\"],"
                + " 'open': {'task': 'kd.fi.ai.task.ClearVchReportTask', 'params': " + params + "}}");
    }

    @Test
    void deletesReportsOlderThanTheCutoffAndRegistersNewWriteTables() {
        Runner.Result r = run("{'DaysAgo': '30'}");
        // Four changes: reports 1 and 2, the entry row of report 1, and one registration.
        assertEquals(4, r.changes.size(), String.valueOf(r.changes));
        assertTrue(r.changes.get(0).startsWith("- t_ai_buildreport {fid=1,"));
        assertTrue(r.changes.get(1).startsWith("- t_ai_buildreport {fid=2,"));
        assertTrue(r.changes.get(2).startsWith("- t_ai_buildreportentry {fid=1,"));
        // Only the AR write table is added; the upper-case AP entry counts as already registered,
        // and the new row is stored in lower case with case format 0 and route key fi.
        assertTrue(r.changes.get(3).contains("ftargettablename=t_ar_finarbill_w, ftablenamecaseformat=0, fdbroutekey=fi"));
    }

    @Test
    void aShortSpanDeletesNothingAndTruncateEmptiesBothTables() {
        // A 61-day span leaves a single change, matching the one registration that the 30-day run
        // made.
        assertEquals(1, run("{'DaysAgo': '61'}").changes.size());
        assertEquals(6, run("{'TRUNCATE': 'TRUE'}").changes.size());
    }
}
