/*
 * Opens the preview voucher list with vouchers passed as a JSON string in the voucher parameter
 * and checks one grid row per voucher. A link click on a row opens the single voucher form with
 * that row's voucher JSON and the list's tempId. Without the parameter the model keeps only its
 * id.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class PreViewListPluginTest {
    @Test
    void fillsOneRowPerVoucherAndOpensTheClickedOne() {
        // Passing true makes the JSON object keep insertion order, so PV-1 is serialised before
        // PV-2.
        JSONObject vouchers = new JSONObject(true);
        vouchers.put("PV-1", "{'sourceBillNo':'AR-1','orgId':100,'description':'Sales','debitlocamount':150}".replace('\'', '"'));
        vouchers.put("PV-2", "{'sourceBillNo':'AR-2','orgId':100,'description':'Refund','debitlocamount':80}".replace('\'', '"'));
        JSONObject script = JSON.parseObject("{'data': {'bos_org': [{'id': 100}]}, 'open': {'form': 'ai_previewvoucherlist',"
                + " 'params': {'tempId': 9}}, 'do': [{'link': 'billno', 'entry': 'entryentity', 'row': 0}]}");
        // The voucher parameter is the whole map as one string, each value itself a JSON string.
        script.getJSONObject("open").getJSONObject("params").put("voucher", vouchers.toJSONString());
        Runner.Result r = Runner.run(script.toJSONString());
        // The clicked row 0 opens the AR-2 voucher, so the grid does not follow the insertion
        // order of the map.
        assertTrue(r.model.contains("billno=PV-2, sourcebillno=AR-2") && r.model.contains("vdescription=Refund, debitlocamount=80"), r.model);
        assertTrue(r.model.contains("billno=PV-1, sourcebillno=AR-1"), r.model);
        assertEquals(1, r.actions.size());
        assertTrue(r.actions.get(0).startsWith("showForm: {\"formId\":\"ai_previewvoucher\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\""));
        assertTrue(r.actions.get(0).contains("\"tempId\":9,\"voucher\":\"{\\\"sourceBillNo\\\":\\\"AR-2\\\""), r.actions.get(0));
    }

    @Test
    void withoutVouchersTheGridStaysEmpty() {
        Runner.Result r = Runner.run("{'open': {'form': 'ai_previewvoucherlist'}}");
        // With no voucher parameter the model holds only its id and no entry rows.
        assertEquals("ai_previewvoucherlist{id=0}", r.model);
    }
}
