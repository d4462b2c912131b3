/*
 * Tests ai_buildvchprogress, which builds vouchers for the source bills of a schema passed in as
 * JSON and returns the outcome to its parent page. run() seeds book 7 of org 100, two AR bills,
 * voucher 701 and a voucher template for ar_finarbill. It then applies optional raw SQL, opens the
 * form with the schema for the given bill ids, and advances three ticks so the background work can
 * finish. The tests cover a successful build, a bill already tracked with a voucher, and a failing
 * duplicate check.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class BuildVchProgressTest {
    /**
     * billIds is a JSON array literal placed into the schema. sql is spliced raw into the 'sql'
     * array; an empty string means no statements.
     */
    private static Runner.Result run(String billIds, String sql) {
        return Runner.run("{'data': {'bos_org': [{'id': 100}], 'bd_accountbookstype': [{'id': 12}], 'gl_accountbook': [{'id': 7, 'org': 100, 'bookstype': 12}],"
                + " 'ar_finarbill': [{'id': 1, 'billno': 'AR-1'}, {'id': 2, 'billno': 'AR-2'}], 'gl_voucher': [{'id': 701, 'billno': 'V701', 'book': 7}],"
                + " 'ai_vchtemplate': [{'id': 9, 'sourcebill': 'ar_finarbill', 'createorg': 100}]}, 'sql': [" + sql + "],"
                + " 'open': {'form': 'ai_buildvchprogress', 'params': {'pageId': 'p1', 'schemaCount': {'int': 1}, 'schemalist':"
                + " '[{\"selectedBooks\":[{\"bookId\":7,\"selectedSourceBills\":[{\"entityNumber\":\"ar_finarbill\",\"billIds\":" + billIds + "}]}]}]'}},"
                + " 'do': [{'tick': 3}]}");
    }

    @Test
    void buildsOneVoucherPerBillInTheBackgroundThenReturnsTheOutcome() {
        Runner.Result r = run("[1,2]", "");
        assertTrue(r.actions.contains("returnDataToParent: {\"success\":\"生成凭证2张。\",\"pageId\":\"p1\",\"isSuccess\":\"true\"}"), String.valueOf(r.actions));
        assertTrue(r.actions.contains("close"));
        // Two bills give four changes. Change 0 carries bill 1 and template 9, and change 3
        // carries book 7's org 100 and book type 12.
        assertEquals(4, r.changes.size());
        assertTrue(r.changes.get(0).contains("fsourcebillid=1,") && r.changes.get(0).contains("fvchtemplateid=9"), r.changes.get(0));
        // The voucher number is the bill number with -V appended, as in AR-2-V.
        assertTrue(r.changes.get(3).contains("fbillno=AR-2-V,") && r.changes.get(3).contains("forg=100, fbooktype=12"), r.changes.get(3));
    }

    @Test
    void aBillWithAVoucherInTheBookIsNotBuiltAgain() {
        // Tracker row 11 links bill 1 to voucher 701, so the refusal names V701 and nothing is
        // written.
        Runner.Result r = run("[1]", "\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values (11, 'ar_finarbill', 1, 701)\"");
        assertTrue(r.actions.contains("returnDataToParent: {\"pageId\":\"p1\",\"error\":\"单据在该账簿下已生成总账凭证：“V701”，不能重复生成凭证。\","
                + "\"isSuccess\":\"false\"}"), String.valueOf(r.actions));
        assertEquals(0, r.changes.size());
    }

    @Test
    void aFailedDuplicateCheckReturnsTheErrorAndCloses() {
        // Dropping the tracker table makes the duplicate check fail. Only the start and end of the
        // returned error are matched, not the database message inside it.
        Runner.Result r = run("[1]", "\"drop table t_ai_daptracker\"");
        assertTrue(r.actions.stream().anyMatch(a -> a.startsWith("returnDataToParent: {\"pageId\":\"p1\",\"error\":")
                && a.endsWith(",\"isSuccess\":\"false\"}")), String.valueOf(r.actions));
        assertTrue(r.actions.contains("close"), String.valueOf(r.actions));
    }
}
