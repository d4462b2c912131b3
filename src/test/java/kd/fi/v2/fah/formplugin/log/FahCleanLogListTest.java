/*
 * Opens the clean-task log list with a reftaskid parameter and checks the filter: ids 11 and 13
 * keep two of the three logs, with log 3 second, while an empty id list keeps all three.
 */
package kd.fi.v2.fah.formplugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahCleanLogListTest {
    private static final String DATA = "'data': {'fah_cleantask_log': [{'id': 1, 'reftaskid': 11}, {'id': 2, 'reftaskid': 12},"
            + " {'id': 3, 'reftaskid': 13}]}";

    @Test
    void showsOnlyTheLogsOfThePassedTasks() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'list': 'fah_cleantask_log', 'params': {'reftaskid': [11, 13]}}}");
        assertEquals(2, r.rows.size());
        assertEquals("fah_cleantask_log{id=3, reftaskid=13, tablename=, deletecount=0, status=, message=}", r.rows.get(1));
        Runner.Result all = Runner.run("{" + DATA + ", 'open': {'list': 'fah_cleantask_log', 'params': {'reftaskid': []}}}");
        assertEquals(3, all.rows.size());
    }
}
