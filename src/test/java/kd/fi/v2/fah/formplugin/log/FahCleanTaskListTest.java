/*
 * Runs the clean tasks selected on the registration list against t_demo_tmp and checks the
 * deletions and log rows. The SQL registers three tasks: one with a filter and a batch size of 1,
 * one naming a missing table, and one disabled. Only the two enabled tasks are logged. Pressing
 * the button with nothing selected changes nothing.
 */
package kd.fi.v2.fah.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahCleanTaskListTest {
    /**
     * Task 11 deletes rows 1 and 2: row 3 matches its filter but is only 10 days old, and row 4 is
     * old but matches neither filter term. Even with a batch size of 1, the count still reaches 2.
     */
    private static final String SQL = "'sql': [\"create table t_demo_tmp (fid bigint primary key, fcreatetime timestamp, fkind varchar(10))\","
            + " \"insert into t_demo_tmp values (1, dateadd(day, -100, current_timestamp), 'a')\","
            + " \"insert into t_demo_tmp values (2, dateadd(day, -95, current_timestamp), 'b')\","
            + " \"insert into t_demo_tmp values (3, dateadd(day, -10, current_timestamp), 'a')\","
            + " \"insert into t_demo_tmp values (4, dateadd(day, -99, current_timestamp), 'b')\","
            + " \"insert into t_fah_cleantask_reg (fid, fdataexpireinterval, fmaxdatacntprebatch, ftargettablename, fenable, fdatafilter)"
            + " values (11, 7776000, 1, 't_demo_tmp', '1', 'fkind = ''a'' or fid = 2')\","
            + " \"insert into t_fah_cleantask_reg (fid, fdataexpireinterval, fmaxdatacntprebatch, ftargettablename, fenable, fdatafilter)"
            + " values (12, 86400, 100, 't_missing_tmp', '1', ' ')\","
            + " \"insert into t_fah_cleantask_reg (fid, fdataexpireinterval, fmaxdatacntprebatch, ftargettablename, fenable, fdatafilter)"
            + " values (13, 1, 100, 't_demo_tmp', '0', ' ')\"]";

    @Test
    void cleansExpiredRowsOfTheSelectedTasksAndLogsEachTask() {
        Runner.Result r = Runner.run("{" + SQL + ", 'open': {'list': 'fah_cleantask_reg'},"
                + " 'do': [{'select': [11, 12, 13]}, {'item': 'execleantask'}, {'item': 'querycleanlog'}]}");
        // The log list is opened with all three selected ids, disabled task 13 included.
        assertEquals(Arrays.asList("showSuccessNotification: execute ing, please wait.",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_cleantask_log\",\"showType\":\"MainNewTabPage\","
                        + "\"status\":\"ADDNEW\",\"customParams\":{\"reftaskid\":[11,12,13]}}"), r.actions);
        assertTrue(r.changes.get(0).startsWith("- t_demo_tmp {fid=1,") && r.changes.get(1).startsWith("- t_demo_tmp {fid=2,"), r.changes.toString());
        assertTrue(r.changes.get(2).startsWith("+ t_fah_cleantask_log {fid=100001, freftaskid=11, ftablename=t_demo_tmp, fdeletecount=2,"));
        assertTrue(r.changes.get(2).contains("fstatus=1"));
        // The missing table gives status 2 and a delete count of 0; task 13 writes no log, which
        // holds the total at four changes.
        assertTrue(r.changes.get(3).contains("freftaskid=12, ftablename=t_missing_tmp, fdeletecount=0,") && r.changes.get(3).contains("fstatus=2"));
        assertEquals(4, r.changes.size());
    }

    @Test
    void withNothingSelectedNothingIsCleaned() {
        Runner.Result r = Runner.run("{" + SQL + ", 'open': {'list': 'fah_cleantask_reg'}, 'do': [{'item': 'execleantask'}]}");
        assertEquals(Arrays.asList("showSuccessNotification: execute ing, please wait."), r.actions);
        assertTrue(r.changes.isEmpty());
    }
}
