/*
 * Runs the fah_request_task list against three tasks, each tied to one bill row. One case checks
 * the rules of btn_newtask for merging finished tasks into a delivery task. The other checks that
 * a bill-number filter is turned into the tasks holding those bills, and that links pass the task
 * type on as eventGenOpr.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahRequestTaskListTest {
    /**
     * Tasks 7 and 9 have status '4' and task 8 has status '2'. Task 9 is the only one of type '5'
     * and the only one whose bill is not numbered SK-.
     */
    private static final String DATA = "'data': {'fah_request_task': [{'id': 7, 'taskno': 'REQ7', 'tasktype': '1', 'status': '4', 'createtime': '2026-03-01'},"
            + " {'id': 8, 'taskno': 'REQ8', 'tasktype': '1', 'status': '2', 'createtime': '2026-03-02'},"
            + " {'id': 9, 'taskno': 'REQ9', 'tasktype': '5', 'status': '4', 'createtime': '2026-03-03'}]},"
            + " 'sql': ['insert into t_fah_request_bill (fid, frequestid, fbilltype, fbillid, fbillno) values (1, 7, \\'cas_recbill\\', 501,"
            + " \\'SK-001\\'), (2, 8, \\'cas_recbill\\', 502, \\'SK-002\\'), (3, 9, \\'ar_finarbill\\', 503, \\'AR-003\\')']";

    @Test
    void finishedCreateEventTasksAreMergedIntoOneDeliveryTaskOnlyOnce() {
        // createXlaMode '3' makes btn_newtask visible. The clicks then meet four cases in turn: no
        // selection, a selection holding the unfinished task 8, task 7 alone, which is submitted,
        // and task 7 again, which is refused as already submitted.
        Runner.Result r = Runner.run("{'context': {'settings': {'fi.fah.createXlaMode': '3'}}, " + DATA + ", 'open': {'list': 'fah_request_task'},"
                + " 'do': [{'item': 'btn_newtask'}, {'select': [7, 8]}, {'item': 'btn_newtask'}, {'select': [7]}, {'item': 'btn_newtask'},"
                + " {'item': 'btn_newtask'}]}");
        assertEquals(Arrays.asList("setVisible: true btn_newtask", "showTipNotification: 请选择至少一行创建记录。",
                "showTipNotification: 事件创建记录REQ8不是已完成的创建最终事件”记录，请重新选择。",
                "invokeBizService: fi.ai.FahEventGenService.submitRequestTask", "showSuccessNotification: 成功提交传总账任务。",
                "showTipNotification: 所选任务已提交过传总账任务，请勿重复提交。"), r.actions);
        // The first change is the new task, with type 2 and status 1. The second records task 7 as
        // its source.
        assertTrue(r.changes.get(0).contains("ftasktype=2, fstatus=1") && r.changes.get(1).contains("fsrcrequestid=7"), r.changes.toString());
    }

    @Test
    void aBillNumberFilterBecomesTheTasksOfThatBillAndLinksCarryTheTaskType() {
        // The 'billno#' prefix in the taskno filter makes it match bill numbers. SK-00 finds the
        // bills of tasks 7 and 8, and AR-003 keeps task 9 out. Without the createXlaMode setting
        // the button is hidden.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'list': 'fah_request_task', 'filters': [['taskno', 'like', 'billno#SK-00']]},"
                + " 'do': [{'link': 'taskno', 'row': 0}, {'link': 'requestbillcnt', 'row': 0}]}");
        assertEquals(2, r.rows.size());
        // Task 8 comes before task 7, so row 0 in both link steps is task 8.
        assertTrue(r.rows.get(0).startsWith("fah_request_task{id=8") && r.rows.get(1).startsWith("fah_request_task{id=7"), r.rows.toString());
        // Both forms receive eventGenOpr "1", which is task 8's tasktype, together with requestId
        // 8. Only the result form also gets isPreview false.
        assertEquals(Arrays.asList("setVisible: false btn_newtask",
                "showForm: {\"formId\":\"fah_gen_result\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\",\"customParams\":"
                        + "{\"eventGenOpr\":\"1\",\"isPreview\":false,\"requestId\":8}}",
                "showForm: {\"formId\":\"fah_request_bill_list\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\",\"customParams\":"
                        + "{\"eventGenOpr\":\"1\",\"requestId\":8}}"), r.actions);
    }
}
