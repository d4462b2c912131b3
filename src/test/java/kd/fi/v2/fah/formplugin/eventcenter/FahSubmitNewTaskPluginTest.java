/*
 * Fills the entries of the fah_submit_new_task dialog with source bill types and clicks OK. Tasks
 * whose bills match a chosen type and that are finished get submitted as one new task. When no
 * task qualifies, a tip is shown and the dialog stays open.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahSubmitNewTaskPluginTest {
    @Test
    void okSubmitsTheFinishedTasksOfTheChosenBillTypesOrTellsThereAreNone() {
        // The first OK, with only ar_finarbill chosen, finds no task, because only cas_recbill
        // bills are in requests. After switching row 0 to cas_recbill, the F7 on row 1 offers only
        // ar_finarbill, the registered type not yet used. The second OK submits task 7 (status
        // '4') but not task 8 (status '2').
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill'}, {'id': 'ar_finarbill', 'number': 'ar_finarbill'}],"
                + " 'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'enable': '1'},"
                + " {'id': 2, 'srcbilltype': 'ar_finarbill', 'enable': '1'}],"
                + " 'fah_request_task': [{'id': 7, 'taskno': 'REQ7', 'tasktype': '1', 'status': '4'}, {'id': 8, 'taskno': 'REQ8', 'tasktype': '1', 'status': '2'}]},"
                + " 'sql': ['insert into t_fah_request_bill (fid, frequestid, fbilltype, fbillid) values (1, 7, \\'cas_recbill\\', 501), (2, 8, \\'cas_recbill\\', 502)'],"
                + " 'open': {'form': 'fah_submit_new_task'}, 'do': [{'addrow': 'entryentity'}, {'set': 'srcbilltype', 'value': 'ar_finarbill', 'row': 0},"
                + " {'click': 'btnok'}, {'set': 'srcbilltype', 'value': 'cas_recbill', 'row': 0}, {'addrow': 'entryentity'},"
                + " {'f7': 'srcbilltype', 'row': 1}, {'click': 'btnok'}]}");
        // F7 filter updates are removed so that the list holds only the notifications, lookup,
        // service call and closing steps.
        r.actions.removeIf(a -> a.startsWith("setF7Filter"));
        assertEquals(Arrays.asList("showTipNotification: 没有符合传总账条件的任务。", "showLookup: bos_entityobject [id in (ar_finarbill)] callback srcbilltype",
                "invokeBizService: fi.ai.FahEventGenService.submitRequestTask", "returnDataToParent: true", "close"), r.actions);
        // frequestbillcnt=1 counts the single bill of task 7. The second change records task 7 as
        // the source request.
        assertTrue(r.changes.get(0).contains("ftasktype=2, fstatus=1, ") && r.changes.get(0).contains("frequestbillcnt=1"), r.changes.toString());
        assertTrue(r.changes.get(1).contains("fsrcrequestid=7"), r.changes.toString());
    }
}
