/*
 * Checks the common dimension dialog, where each row pairs a dimension with the bill field its
 * value is taken from. The bill field combo is rebuilt from the chosen dimensions, and OK returns
 * itemClassMaps with the field key, its caption path and the dimension. OK is refused with a tip
 * for a row without a dimension, a row without a value source, or a dimension added twice.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Runner;

class VchComassistEditTest {
    @Test
    void savedAndNewDimensionsAreReturnedWithHowTheirValuesAreTaken() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("common-dimensions.json");
        // the bill fields offered are those referring to the chosen dimensions' base data
        assertEquals("setComboItems: asstbillfield: [=, customer=销售出库单.客户, settlecustomer=结算明细.结算客户]", r.actions.get(0));
        // After the second dimension is set, its referring bill field material joins the offered
        // list.
        assertEquals("setComboItems: asstbillfield: [=, customer=销售出库单.客户, material=物料明细.物料, settlecustomer=结算明细.结算客户]",
                r.actions.get(1));
        // The first returned row is the saved customer dimension, the second the newly added
        // material one.
        JSONArray items = JSON.parseObject(r.actions.get(2).substring("returnDataToParent: ".length())).getJSONArray("itemClassMaps");
        assertEquals("customer", items.getJSONObject(0).getString("comAssistItem"));
        assertEquals("销售出库单.客户", items.getJSONObject(0).getString("comAssistItemdesc"));
        assertEquals(72L, items.getJSONObject(1).getJSONObject("comAssist").getLongValue("id"));
        assertEquals("material", items.getJSONObject(1).getString("comAssistItem"));
        assertEquals("close", r.actions.get(3));
    }

    @Test
    void rowsWithoutADimensionOrAValueOrTwiceTheSameAreRefused() {
        // The script stops inside the do list with a trailing comma, so each case appends its own
        // steps and closes it with "]}".
        String open = "{'data': {'bos_entityobject': [{'id': 'bd_customer'}], 'bd_comassist': [{'id': 71, 'name': 'Customer',"
                + " 'valuetype': '1', 'valuesource': 'bd_customer'}]}, 'open': {'form': 'ai_vchcomassist', 'params': {"
                + "'billEntityNumber': 'im_saloutbill', 'isevent': false}}, 'do': [{'addrow': 'asstitemsubentry'}, ";
        // An added but empty row is reported by its 1-based row number.
        assertEquals("showTipNotification: 第1行未选择公共维度，请选择后再确定。",
                Runner.run(open + "{'click': 'btnok'}]}").actions.get(1));
        // With a dimension but no bill field, the tip names the dimension and its row.
        assertEquals("showTipNotification: 公共维度“Customer”（第1行）未配置取值方式，请填写后再确定。",
                Runner.run(open + "{'set': 'comassistf7', 'value': 71, 'row': 0}, {'click': 'btnok'}]}").actions.get(2));
        // Two rows use the same dimension 71 with different bill fields; it is refused as a
        // duplicate, so duplicates are judged by dimension alone.
        Runner.Result r = Runner.run(open + "{'set': 'comassistf7', 'value': 71, 'row': 0}, {'set': 'asstbillfield', 'value': 'customer',"
                + " 'row': 0}, {'addrow': 'asstitemsubentry'}, {'set': 'comassistf7', 'value': 71, 'row': 1}, {'set': 'asstbillfield',"
                + " 'value': 'settlecustomer', 'row': 1}, {'click': 'btnok'}]}");
        assertTrue(r.actions.contains("showTipNotification: 公共维度“Customer”已重复添加，不允许重复配置。"), r.actions.toString());
    }
}
