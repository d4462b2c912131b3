/*
 * Opens the fah_billdata_progress dialog and advances it by ticks. One case checks that a fresh
 * operation processes the bills and returns its result to the parent form. The other checks that
 * an already executed task is only polled and reports progress 0 until it reports back.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class ProcessBillDataProgressPluginTest {
    @Test
    void theWorkerProcessesTheBillsAndTheDialogHandsItsResultToTheParent() {
        // The ids include 503, which has no row in cas_recbill. The option value holds a JSON
        // string nested inside JSON, so its quotes are escaped once for Java, once for the script
        // and once for the inner JSON. One tick lets the worker finish.
        Runner.Result r = Runner.run("{'data': {'cas_recbill': [{'id': 501, 'billno': 'SK-001'}, {'id': 502, 'billno': 'SK-002'}]},"
                + " 'open': {'form': 'fah_billdata_progress', 'params': {'requestId': '77', 'pageId': 'p1', 'operateKey': 'generatexla',"
                + " 'entityId': 'cas_recbill', 'ids': '[501, 502, 503]', 'option': '{\"SubmitPopWinValue\": \"{\\\\\"eventGenOpr\\\\\": \\\\\"1\\\\\"}\"}'}},"
                + " 'do': [{'tick': 1}]}");
        // The "returnDataToParent: " prefix is cut off and the rest is parsed as a JSON object.
        JSONObject data = JSON.parseObject(r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length()));
        assertEquals("77", data.getString("requestId"));
        assertEquals("1", data.getString("eventGenOpr"));
        // billIds echoes all three requested ids, while the error and successPkIds split them into
        // the missing 503 and the present 501 and 502.
        assertEquals("[501,502,503]", data.getString("billIds"));
        assertEquals("单据不存在：[503]", data.getString("error"));
        assertEquals("[501,502]", data.getJSONObject("operationResult").getString("successPkIds"));
        // The label and the 100 progress come after close, as the last three actions.
        assertEquals(Arrays.asList("close", "setText: labelap: 单据不存在：[503]", "progress: progressbarap: 100"),
                r.actions.subList(r.actions.size() - 3, r.actions.size()));
    }

    @Test
    void anAlreadyExecutedTaskIsOnlyPolledAndShowsZeroUntilItReports() {
        // executedTask 'true' starts no worker, and progress is read through the
        // progress_tag_cache tag. isReverse selects the reversal wording. The progress shows 0
        // because nothing has reported, and the close step ends the run.
        Runner.Result r = Runner.run("{'open': {'form': 'fah_billdata_progress', 'params': {'executedTask': 'true', 'isReverse': 'true',"
                + " 'progress_tag_cache': 'tag-1'}}, 'do': [{'tick': 1}, {'close': true}]}");
        assertEquals(Arrays.asList("start: progressbarap", "setText: labelap: 开始执行冲销事件及会计分录，正在校验待冲销事件及会计分录数据。",
                "setText: labelap: 正在分批处理，请稍候。", "progress: progressbarap: 0", "close"), r.actions);
    }
}
