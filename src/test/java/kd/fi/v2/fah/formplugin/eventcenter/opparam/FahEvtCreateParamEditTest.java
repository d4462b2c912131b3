/*
 * Opens the fah_evt_create_param dialog with createXlaMode '2' and clicks OK. One case checks that
 * OK returns the range, the action and the caller's context. The other checks that each missing or
 * invalid part is reported in turn while the dialog stays open.
 */
package kd.fi.v2.fah.formplugin.eventcenter.opparam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class FahEvtCreateParamEditTest {
    /**
     * isSelectNoData 'true' means the caller selected no bills. The orgs 100 and 101 are the ones
     * that can be picked.
     */
    private static final String OPEN = "'context': {'settings': {'fi.fah.createXlaMode': '2'}}, 'data': {'bos_org': [{'id': 100, 'number': 'O1'}, {'id': 101, 'number': 'O2'}]},"
            + " 'open': {'form': 'fah_evt_create_param', 'params': {'isSelectNoData': 'true', 'entityId': 'cas_recbill', 'pageId': 'p1',"
            + " 'operateKey': 'createevent', 'operateName': 'Create events', 'create_mode': '1'}}";

    @Test
    void okReturnsTheRangeTheActionAndTheCallersContext() {
        // The org list repeats 100, yet the returned orgs are [100,101], with no duplicate.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'set': 'org', 'value': [100, 101, 100]}, {'set': 'startdate', 'value': '2026-01-01'},"
                + " {'set': 'enddate', 'value': '2026-02-01'}, {'set': 'billstatus', 'value': 'C'}, {'click': 'btnok'}]}");
        JSONObject data = JSON.parseObject(r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length()));
        assertEquals("[100,101]", data.getString("orgs"));
        assertEquals("2", data.getString("radiogroup_bill"));
        assertEquals("C", data.getString("billstatus"));
        assertEquals("Bill_To_GL", data.getString("includeTaskGrp"));
        assertEquals("3", data.getString("eventGenOpr"));
        assertEquals("Create events", data.getString("operatorName"));
        // The two chosen days are 31 days apart, so endDate minus startDate is 31 × 86,400,000 =
        // 2,678,400,000 ms.
        assertEquals(31L * 86400000, data.getLongValue("endDate") - data.getLongValue("startDate"));
        assertEquals("close", r.actions.get(r.actions.size() - 1));
    }

    @Test
    void aRangeWithoutBillsOrgsStatusOrWithinAMonthKeepsTheDialogOpen() {
        // Each OK fixes the previous problem and meets the next one. Choosing radiogroup_bill '1'
        // with no bills fails first. Then come the missing org, the missing range, a range 32 days
        // long, and a range inside a month that still lacks a bill status.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'set': 'radiogroup_bill', 'value': '1'}, {'click': 'btnok'},"
                + " {'set': 'radiogroup_bill', 'value': '2'}, {'click': 'btnok'}, {'set': 'org', 'value': [100]}, {'click': 'btnok'},"
                + " {'set': 'startdate', 'value': '2026-01-01'}, {'set': 'enddate', 'value': '2026-02-02'}, {'click': 'btnok'},"
                + " {'set': 'enddate', 'value': '2026-01-31'}, {'click': 'btnok'}]}");
        assertEquals(Arrays.asList("showTipNotification: 请选择要执行的单据。", "showTipNotification: 请填写“来源组织”。",
                "showTipNotification: 请填写“日期范围”。", "showTipNotification: 日期范围间隔不得超过一个月。",
                "showTipNotification: 请选择“单据状态”。"), r.actions("showTipNotification"));
        // No step reaches a close, so every refused OK leaves the dialog open.
        assertEquals(0, r.actions("close").size());
    }
}
