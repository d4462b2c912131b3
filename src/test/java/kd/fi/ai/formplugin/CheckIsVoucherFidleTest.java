/*
 * Tests ai_dagoushuju, which sets a chosen field to 1 on bills of a chosen type that have a row in
 * t_ai_daptracker. A bill number narrows the run to that one bill. DATA seeds three AR bills, but
 * tracker rows only for bills 1 and 3.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class CheckIsVoucherFidleTest {
    private static final String DATA = "'data': {'ar_finarbill': [{'id': 1, 'billno': 'AR-001'}, {'id': 2, 'billno': 'AR-002'},"
            + " {'id': 3, 'billno': 'AR-003'}]},"
            + " 'sql': [\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid) values (11, 'ar_finarbill', 1), (12, 'ar_finarbill', 3)\"],"
            + " 'open': {'form': 'ai_dagoushuju'},";

    @Test
    void marksEveryTrackedBillOfTheType() {
        // The first click comes before a bill type or field is set and reports "not data". The
        // second marks the bills.
        Runner.Result r = Runner.run("{" + DATA + " 'do': [{'click': 'buttonap'}, {'set': 'billtype', 'value': 'ar_finarbill'},"
                + " {'set': 'field', 'value': 'fisvoucher'}, {'click': 'buttonap'}]}");
        assertEquals(Arrays.asList("showMessage: not data。", "showMessage: true"), r.actions);
        // Only the tracked bills 1 and 3 change; bill 2 is untouched.
        assertEquals(2, r.changes.size());
        assertEquals(true, r.changes.get(0).contains("fid=1,") && r.changes.get(0).contains("fisvoucher=1"));
        assertEquals(true, r.changes.get(1).contains("fid=3,") && r.changes.get(1).contains("fisvoucher=1"));
    }

    @Test
    void aBillNumberMarksOnlyThatBillAndOnlyWhenTracked() {
        // AR-002 has no tracker row, so the first click reports "not data" and changes nothing.
        // AR-003 is tracked, so the second click marks it.
        Runner.Result r = Runner.run("{" + DATA + " 'do': [{'set': 'billtype', 'value': 'ar_finarbill'},"
                + " {'set': 'field', 'value': 'fisvoucher'}, {'set': 'billno', 'value': 'AR-002'}, {'click': 'buttonap'},"
                + " {'set': 'billno', 'value': 'AR-003'}, {'click': 'buttonap'}]}");
        assertEquals(Arrays.asList("showMessage: not data。", "showMessage: true"), r.actions);
        assertEquals(1, r.changes.size());
        assertEquals(true, r.changes.get(0).contains("fid=3,"));
    }
}
