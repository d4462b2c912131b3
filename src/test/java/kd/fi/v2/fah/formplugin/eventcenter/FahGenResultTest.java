/*
 * Opens fah_gen_result for one request. The test checks the bill counts, the per-message-code
 * error groups, the info rows and the drill-downs to events, source bills and vouchers. DATA seeds
 * request 7 (status '4') with four request bills, two events and one tracker row linking bill 502
 * to event 201 and voucher 31. Request 8 has no bills or events.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahGenResultTest {
    /**
     * Bill 501 has message code 2, bills 502 and 503 share code 8, and bill 504 has no code or
     * message.
     */
    private static final String DATA = "'data': {'fah_request_task': [{'id': 7, 'taskno': 'REQ7', 'tasktype': '3', 'status': '4'},"
            + " {'id': 8, 'taskno': 'REQ8', 'tasktype': '3', 'status': '3'}],"
            + " 'fah_event': [{'id': 201, 'billno': 'EVT-201', 'src_billtype': 'cas_recbill', 'src_billid': 502, 'requestid': 7, 'org': 100, 'createstage': '2', 'createstatus': '2'},"
            + "  {'id': 202, 'billno': 'EVT-202', 'src_billtype': 'cas_recbill', 'src_billid': 503, 'requestid': 7, 'org': 100, 'createstage': '2', 'createstatus': '2'}]},"
            + " 'sql': ['insert into t_fah_request_bill (fid, frequestid, fbilltype, fbillid, fbillno, fmsg_code, fmsg) values"
            + " (1, 7, \\'cas_recbill\\', 501, \\'SK-001\\', \\'2\\', \\'no rule\\'), (2, 7, \\'cas_recbill\\', 502, \\'SK-002\\', \\'8\\', \\'no amount\\'),"
            + " (3, 7, \\'cas_recbill\\', 503, \\'SK-003\\', \\'8\\', \\'no amount\\'), (4, 7, \\'cas_recbill\\', 504, \\'SK-004\\', null, null)',"
            + " 'insert into t_fah_evt_tracker (frequestid, fsrcbillid, feventid, fglvoucherid, forgid) values (7, 502, 201, 31, 100)']";

    @Test
    void theResultCountsTheBillsGroupsTheReasonsAndDrillsIntoEventsAndVouchers() {
        // Selecting errorentry row 1 (code 8) fills infoentry with its two bills. Info row 1
        // (SK-003, bill 503) loads event 202 in the eventflex container, and info row 0's bill
        // number opens bill 502. 'viewevent' lists events 201 and 202, and 'viewglvoucher' opens
        // voucher 31 from the tracker.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_gen_result', 'params': {'requestId': 7}},"
                + " 'do': [{'row': 'errorentry', 'index': 1}, {'row': 'infoentry', 'index': 1},"
                + " {'link': 'billno', 'entry': 'infoentry', 'row': 0}, {'item': 'viewevent'}, {'item': 'viewglvoucher'}]}");
        assertTrue(r.model.contains("count=4, successcount=1, failcount=2, nogenevtcnt=1"), r.model);
        // The groups follow message codes: code 2 has one bill, code 8 has two.
        assertTrue(r.model.contains("errorentry=[errorentry{id=0, seq=1, errorcount=1, viewmore=, msgcode=2}, errorentry{id=0, seq=2, errorcount=2,"
                + " viewmore=, msgcode=8}]"), r.model);
        assertTrue(r.model.contains("infoentry{id=0, seq=2, billno=SK-003, billtype=#cas_recbill, msg=no amount, billid=503}"), r.model);
        assertEquals(Arrays.asList(
                "showForm: {\"formId\":\"fah_event\",\"showType\":\"InContainer\",\"targetKey\":\"eventflex\",\"status\":\"ADDNEW\",\"pkId\":202,"
                        + "\"customParams\":{\"ShowType\":\"InContainer\",\"isInContainer\":true}}",
                "showForm: {\"formId\":\"cas_recbill\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":502}",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_event\",\"linkQueryPkIds\":[201,202],\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}",
                "showForm: {\"formId\":\"gl_voucher\",\"showType\":\"MainNewTabPage\",\"status\":\"EDIT\",\"pkId\":31,\"customParams\":{\"checkRightAppId\":\"gl\"}}"),
                r.actions("showForm"));
    }

    @Test
    void aSuspendedRequestWithoutEventsOrVouchersSaysSo() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_gen_result', 'params': {'requestId': 8}},"
                + " 'do': [{'item': 'viewevent'}, {'item': 'viewglvoucher'}, {'item': 'viewxla'}]}");
        // With nothing to show, the error panel and the voucher button are hidden and the viewxla
        // button is shown. Each view item answers with a tip instead of opening a form.
        assertEquals(Arrays.asList("setVisible: false errorflex", "setText: nogenevtcntlab: 0", "setVisible: true viewxla",
                "setVisible: false viewglvoucher", "showTipNotification: 暂无关联的事件。", "showTipNotification: 暂无关联的总账凭证。",
                "showTipNotification: 暂无关联的子分类账。"), r.actions);
    }
}
