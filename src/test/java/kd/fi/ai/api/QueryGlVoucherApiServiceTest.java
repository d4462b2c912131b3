/*
 * Tests the API that maps source bill ids to voucher numbers through t_ai_daptracker. The
 * fixture's book type 12 has accounttype '1' and book type 13 has '2'.
 */
package kd.fi.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;

class QueryGlVoucherApiServiceTest {
    private static String call(String params) {
        // Bill 2 of ar_finarbill links to 702 (book 12) and to 703 (book 13); bill 3 is tracked
        // only under ap_finapbill.
        Runner.Result r = Runner.run("{'data': {'bd_accountbookstype': [{'id': 12, 'accounttype': '1'}, {'id': 13, 'accounttype': '2'}],"
                + " 'gl_voucher': [{'id': 701, 'billno': 'V001', 'booktype': 12}, {'id': 702, 'billno': 'V002', 'booktype': 12},"
                + " {'id': 703, 'billno': 'V003', 'booktype': 13}]},"
                + " 'sql': [\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values (11, 'ar_finarbill', 1, 701),"
                + " (12, 'ar_finarbill', 2, 702), (13, 'ar_finarbill', 2, 703), (14, 'ap_finapbill', 3, 702)\"],"
                + " 'open': {'api': 'kd.fi.ai.api.QueryGlVoucherApiService', 'params': " + params + "}}");
        return JSON.toJSONString(r.value);
    }

    @Test
    void mapsSourceBillsToTheNumbersOfTheirMainBookVouchers() {
        // Bill 2 yields V002 and not V003 because 703 sits on the book of type '2'; bill 3 is
        // absent because its tracker row has another bill type.
        assertEquals("{\"data\":[{1:\"V001\"},{2:\"V002\"}],\"errorCode\":\"0\",\"success\":true}",
                call("{'billtype': 'ar_finarbill', 'sourcebillid': [1, 2, 3]}"));
        // With billtype ai_event, bill 3 still gets V002 from the ap_finapbill tracker row.
        assertEquals("{\"data\":[{3:\"V002\"}],\"errorCode\":\"0\",\"success\":true}", call("{'billtype': 'ai_event', 'sourcebillid': [3]}"));
    }

    @Test
    void emptyInputIsRejectedAndNoMatchSaysNoData() {
        // When nothing matches, the call still succeeds with errorCode "0" and carries the message
        // as its data.
        assertEquals("{\"data\":\"未查询到相关数据。\",\"errorCode\":\"0\",\"success\":true}", call("{'billtype': 'ar_finarbill', 'sourcebillid': [3]}"));
        // A billtype of only spaces counts as empty.
        assertEquals("{\"errorCode\":\"1\",\"message\":\"单据类型不能为空。\",\"success\":false}", call("{'billtype': ' ', 'sourcebillid': [3]}"));
        assertEquals("{\"errorCode\":\"1\",\"message\":\"单据ID不能为空。\",\"success\":false}", call("{'billtype': 'ar_finarbill', 'sourcebillid': []}"));
    }
}
