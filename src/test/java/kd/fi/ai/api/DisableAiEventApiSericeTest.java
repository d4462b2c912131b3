/*
 * Tests the API that expires external event records. Each script seeds data and SQL, opens the API
 * with an event class number and a list of event numbers, then checks the returned result and the
 * recorded row changes. The shared fixture holds three records of class EC1: two active (status
 * '1') and one already expired (status '2'). The tests cover expiring active records and deleting
 * their block rows, the refusals, and a class with appversion '1' whose records live in a table of
 * their own.
 */
package kd.fi.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;

class DisableAiEventApiSericeTest {
    /**
     * The trailing comma lets call() place 'sql' and 'open' right after this block in one JSON
     * object.
     */
    private static final String DATA = "'data': {'ai_eventclass': [{'id': 10, 'number': 'EC1', 'masterid': 10, 'appversion': '0'}],"
            + " 'ai_event': [{'id': 1, 'number': 'E1', 'eventclass': 10, 'status': '1'}, {'id': 2, 'number': 'E2', 'eventclass': 10, 'status': '1'},"
            + " {'id': 3, 'number': 'E3', 'eventclass': 10, 'status': '2'}]},";

    /**
     * The sql argument goes into the array as given, so callers pass it already double-quoted; an
     * empty string gives an empty array.
     */
    private static Runner.Result call(String sql, String eventIds) {
        return Runner.run("{" + DATA + " 'sql': [" + sql + "], 'open': {'api': 'kd.fi.ai.api.DisableAiEventApiSerice',"
                + " 'params': {'eventclass': 'EC1', 'eventids': " + eventIds + "}}}");
    }

    @Test
    void expiresActiveRecordsAndDropsTheirBlocks() {
        // E3 is already expired and E9 does not exist, yet the call still reports success for the
        // rest.
        Runner.Result r = call("\"insert into t_ai_eventblock (fid, feventid) values (1, 1), (2, 2)\"", "['E1', 'E2', 'E3', 'E9']");
        assertEquals("{\"data\":\"失效成功\",\"errorCode\":\"0\",\"success\":true}", JSON.toJSONString(r.value));
        // The four changes are two status updates (E1 first, set to status 2) followed by the two
        // block deletions.
        assertEquals(4, r.changes.size());
        assertEquals(true, r.changes.get(0).contains("fid=1, fnumber=E1") && r.changes.get(0).contains("fstatus=2"));
        assertEquals(Arrays.asList("- t_ai_eventblock {fid=1, feventid=1}", "- t_ai_eventblock {fid=2, feventid=2}"), r.changes.subList(2, 4));
    }

    @Test
    void rejectsRecordsWithVouchersLockedRecordsAndUnknownRecords() {
        // The tracker row ties event 2 to voucher 901, so E2 is refused; E1 is not expired either,
        // because no change is recorded at all.
        Runner.Result r = call("\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values (11, 'ai_event', 2, 901)\"", "['E1', 'E2']");
        assertEquals("编码为“E2”的外部数据已生成凭证，不能失效。", ((kd.bos.entity.api.ApiResult) r.value).getMessage());
        assertEquals(0, r.changes.size());
        // The mutex key here is the class id 10 followed by the event number E1.
        r = call("\"insert into t_ai_dapmutex (fentity, fkey) values ('ai_event', '10E1')\"", "['E1', 'E2']");
        assertEquals("外部数据“E1”正在进行生成凭证或重新导入等操作。", ((kd.bos.entity.api.ApiResult) r.value).getMessage());
        assertEquals(0, r.changes.size());
        // With no SQL and only the expired E3, nothing qualifies, so the API reports that there is
        // nothing to expire.
        r = call("", "['E3']");
        assertEquals("不存在可失效的外部数据。", ((kd.bos.entity.api.ApiResult) r.value).getMessage());
    }

    @Test
    void aNewModelExpiresOnlyItsActiveRecordsInItsOwnTable() {
        // Under appversion '1' the records are read from t_fah_e_ec1, which the script creates; E3
        // has status '0' and is not active.
        Runner.Result r = Runner.run("{'data': {'ai_eventclass': [{'id': 10, 'number': 'EC1', 'masterid': 10, 'appversion': '1'}],"
                + " 'ai_event': [{'id': 1, 'number': 'E1', 'eventclass': 10, 'status': '1'}, {'id': 3, 'number': 'E3', 'eventclass': 10, 'status': '0'}]},"
                + " 'sql': [\"create table t_fah_e_ec1 (fid bigint, fnumber varchar(50), fstatus varchar(5))\","
                + " \"insert into t_fah_e_ec1 (fid, fnumber, fstatus) values (1, 'E1', '1'), (3, 'E3', '0')\"],"
                + " 'open': {'api': 'kd.fi.ai.api.DisableAiEventApiSerice', 'params': {'eventclass': 'EC1', 'eventids': ['E1', 'E3']}}}");
        assertEquals("{\"data\":\"失效成功\",\"errorCode\":\"0\",\"success\":true}", JSON.toJSONString(r.value));
        // Only E1's row in the class table changes, to status 2; E3 stays as it was.
        assertEquals(Arrays.asList("~ t_fah_e_ec1 {fid=1, fnumber=E1, fstatus=2}"),
                r.changes.stream().filter(c -> c.contains("t_fah_e_ec1")).collect(Collectors.toList()));
    }
}
