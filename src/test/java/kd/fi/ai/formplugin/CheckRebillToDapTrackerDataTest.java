/*
 * Tests ai_dapshujuxiufu. Each entry row pairs a main bill number with a related bill number, and
 * the form copies the main bill's t_ai_daptracker rows to the related bill while keeping the
 * voucher id. The success message reports how many rows were copied. A pair whose related bill
 * cannot be found, or that has no related number, copies nothing.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class CheckRebillToDapTrackerDataTest {
    @Test
    void copiesTrackerRowsToThePairedBills() {
        // The first check click comes before any bill type or row is set. In the second check, row
        // 1 (AR-2) has no related number.
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'ar_finarbill', 'number': 'ar_finarbill'},"
                + " {'id': 'ap_finapbill', 'number': 'ap_finapbill'}],"
                + " 'ar_finarbill': [{'id': 1, 'billno': 'AR-1'}, {'id': 2, 'billno': 'AR-2'}],"
                + " 'ap_finapbill': [{'id': 51, 'billno': 'AP-51'}, {'id': 52, 'billno': 'AP-52'}]},"
                + " 'sql': [\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid) values"
                + " (11, 'ar_finarbill', 1, 901, 100), (12, 'ar_finarbill', 2, 902, 100)\"],"
                + " 'open': {'form': 'ai_dapshujuxiufu'},"
                + " 'do': [{'click': 'check'}, {'set': 'main', 'value': 'ar_finarbill'}, {'set': 'reloper', 'value': 'ap_finapbill'},"
                + " {'addrow': 'entryentity'}, {'set': 'mainno', 'value': 'AR-1', 'row': 0}, {'set': 'reloperno', 'value': 'AP-52', 'row': 0},"
                + " {'addrow': 'entryentity'}, {'set': 'mainno', 'value': 'AR-2', 'row': 1}, {'click': 'check'}]}");
        // Two check clicks give three messages. The last one reports the single row copied for
        // AR-1.
        assertEquals(Arrays.asList("showErrorNotification: A!!!", "showMessage: success!   size:0",
                "showMessage: success!   size:1"), r.actions);
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).startsWith("+ t_ai_daptracker"));
        // AP-52 resolves to id 52, and voucher 901 comes from AR-1's tracker row 11.
        assertTrue(r.changes.get(0).contains("fbilltype=ap_finapbill, fsourcebillid=52, fvoucherid=901"), r.changes.get(0));
    }

    @Test
    void copiesEveryTrackerRowOfABillAndSkipsPairsWithNoRelatedBill() {
        // Builds nine tracker rows for bill 1: ids 11 to 19 with vouchers 901 to 909. Each ends
        // with ", " so that the row for bill 2 appended below completes the VALUES list.
        StringBuilder rows = new StringBuilder();
        for (int k = 0; k < 9; k++) {
            rows.append("(").append(11 + k).append(", 'ar_finarbill', 1, ").append(901 + k).append(", 100), ");
        }
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'ar_finarbill', 'number': 'ar_finarbill'},"
                + " {'id': 'ap_finapbill', 'number': 'ap_finapbill'}],"
                + " 'ar_finarbill': [{'id': 1, 'billno': 'AR-1'}, {'id': 2, 'billno': 'AR-2'}],"
                + " 'ap_finapbill': [{'id': 51, 'billno': 'AP-51'}]},"
                + " 'sql': [\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid) values " + rows
                + "(30, 'ar_finarbill', 2, 950, 100)\"], 'open': {'form': 'ai_dapshujuxiufu'},"
                + " 'do': [{'set': 'main', 'value': 'ar_finarbill'}, {'set': 'reloper', 'value': 'ap_finapbill'},"
                + " {'addrow': 'entryentity'}, {'set': 'mainno', 'value': 'AR-1', 'row': 0}, {'set': 'reloperno', 'value': 'AP-51', 'row': 0},"
                + " {'addrow': 'entryentity'}, {'set': 'mainno', 'value': 'AR-2', 'row': 1}, {'set': 'reloperno', 'value': 'AP-99', 'row': 1},"
                + " {'click': 'check'}]}");
        // All nine rows of AR-1 are copied. AR-2 is paired with AP-99, which does not exist, so
        // its row 30 is skipped.
        assertEquals(Arrays.asList("showMessage: success!   size:9"), r.actions);
        assertEquals(9, r.changes.size());
        for (String c : r.changes) {
            // Every copy goes to AP-51, stored as id 51.
            assertTrue(c.startsWith("+ t_ai_daptracker") && c.contains("fbilltype=ap_finapbill, fsourcebillid=51,"), c);
        }
    }
}
