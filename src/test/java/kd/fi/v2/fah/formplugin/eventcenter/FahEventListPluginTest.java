/*
 * Checks the event list opened for a request and its link handling. Events 204 (isPreview '1') and
 * 205 (status '9') never show. With requestId 7 only 201 and 202 remain, and without it 203
 * appears as well. The new-task button is shown only when createXlaMode is '3' and the
 * submitnewtask permission is not denied.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventListPluginTest {
    private static final String DATA = "'data': {'fah_event': [{'id': 201, 'billno': 'EVT-201', 'src_billtype': 'cas_recbill', 'src_billid': 501, 'requestid': 7},"
            + " {'id': 202, 'billno': 'EVT-202', 'src_billtype': 'cas_recbill', 'src_billid': 502, 'requestid': 7, 'relateid': 201},"
            + " {'id': 203, 'billno': 'EVT-203', 'src_billtype': 'gl_voucher', 'src_billid': 31, 'requestid': 8},"
            + " {'id': 204, 'billno': 'EVT-204', 'requestid': 7, 'isPreview': '1'}, {'id': 205, 'billno': 'EVT-205', 'requestid': 7, 'status': '9'}]}";

    @Test
    void theListShowsTheRequestsActiveEventsWithTheirRelatedEventAndOpensTheLinks() {
        // Row 1 is event 202, whose relate link opens event 201. Row 0's source bill link opens
        // cas_recbill 501 read-only. Closing tb_newtask with true yields the success notice.
        Runner.Result r = Runner.run("{'context': {'settings': {'fi.fah.createXlaMode': '3'}}, " + DATA + ", 'open': {'list': 'fah_event', 'params': {'requestId': 7}},"
                + " 'do': [{'link': 'relate', 'row': 1}, {'link': 'sourcebillno', 'row': 0}, {'closed': 'tb_newtask', 'data': true}]}");
        assertEquals(2, r.rows.size());
        // The relate column shows the bill number of relateid 201, not its id.
        assertTrue(r.rows.get(1).endsWith("relate=EVT-201}"), r.rows.get(1));
        assertEquals(Arrays.asList("setVisible: true tb_newtask",
                "showForm: {\"formId\":\"fah_event\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\",\"pkId\":201}",
                "showForm: {\"formId\":\"cas_recbill\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":501}",
                "showSuccessNotification: 成功提交传总账任务，执行结果请查看“事件创建记录”。"), r.actions);
    }

    @Test
    void voucherEventsNeedNoDimensionGroupsAndTheNewTaskButtonNeedsModeAndPermission() {
        // The mode is '3' but the permission is denied, so the button stays hidden. Event 203's
        // source is gl_voucher, so 'genbizdimgrp' is cancelled for the whole selection.
        Runner.Result r = Runner.run("{'context': {'settings': {'fi.fah.createXlaMode': '3', 'permission.denied': 'fah_event/submitnewtask'}}, "
                + DATA + ", 'open': {'list': 'fah_event'}, 'do': [{'select': [201, 203]}, {'op': 'genbizdimgrp'}]}");
        assertEquals(Arrays.asList("setVisible: false tb_newtask", "invokeOperation: genbizdimgrp",
                "showTipNotification: 事件编号：“EVT-203”的来源单据为“凭证”，无需创建业务维度。", "operationCancelled: genbizdimgrp"), r.actions);
        assertEquals(3, r.rows.size());
    }
}
