/*
 * Opens the fah_ck_dimselect form with a JSON map of chosen dimensions, replays row edits, picker
 * clicks and picker results, and checks what OK returns. A row needs a dimension type before a
 * dimension, and a dimension before values. Re-picking a dimension replaces the old one along with
 * its values. OK returns one map per type plus a text summary.
 */
package kd.fi.vla.formplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahDimSelectEditPluginTest {
    private static Runner.Result open(String params, String steps) {
        // params goes inside the params object and may be empty, as in the second test.
        return Runner.run("{" + VlaData.DIM_DATA + ", 'open': {'form': 'fah_ck_dimselect', 'params': {" + params + "}}, 'do': [" + steps + "]}");
    }

    @Test
    void rebuildsThePassedDimensionsAddsPickedOnesAndReturnsTheModel() {
        // The passed map rebuilds three rows, so the added row has index 3. Its dimension picker
        // excludes 501, which is already in use, and its value picker filters on group 31.
        Runner.Result r = open("'dimTypes': ['0', '1', '2', '4'], 'accounttable': 51, 'balancedim_str': '{\"dimValueMap_common\": {\"41\": [302]},"
                + " \"dimValueMap_acctAsst\": {\"501\": [301]}, \"dimValueMap_biz\": {\"502\": []}}'",
                "{'addrow': 'entryentity'}, {'set': 'dimtype', 'value': '1', 'row': 3}, {'row': 'entryentity', 'index': 3},"
                + "{'click': 'dimdata'}, {'closed': 'fah_ck_dimdataselect_bd_asstacttype', 'rows': [{'pk': 503, 'name': 'Project'}]},"
                + "{'click': 'dimvalue'}, {'closed': 'fah_ck_dimvalue', 'rows': [{'pk': 321, 'name': 'P1'}]}, {'click': 'btn_ok'}");
        // dimTypes limits the type combo to the four listed values.
        assertEquals("setComboItems: dimtype: [0=公共维度, 1=核算维度, 2=业务维度, 4=现金流量维度]", r.actions.get(0));
        assertTrue(r.actions.get(1).contains("\"billFormId\":\"bd_asstacttype\",\"filters\":\"[id not in (501)]\""), r.actions.get(1));
        assertTrue(r.actions.get(2).contains("\"billFormId\":\"bos_assistantdata_detail\",\"filters\":\"[group.id in 31]\""), r.actions.get(2));
        // The summary has one entry per chosen value in the form dimension name, colon, value
        // name; a dimension with an empty list, such as 502, shows null.
        assertEquals("returnDataToParent: {\"bizSimpleValueMap\":{},\"dimValueMap_acctAsst\":{501:[301],503:[321]},\"dimValueMap_biz\":{502:[]},"
                + "\"dimValueMap_common\":{41:[302]},\"dimValueMap_desc\":{},\"dimValueMap_mcflowAsst\":{},\"empty\":false,"
                + "\"showMessage\":\"客户:乙客户,客户:甲客户,业务项目:null,Project:P1\"}", r.actions.get(3));
    }

    @Test
    void pickersNeedATypeThenADimensionAndAChangedTypeClearsTheRow() {
        // Both pickers are refused before a type is set. After the dimension fields are set under
        // type 5, changing the type to 2 clears them, so the value picker asks for a dimension
        // again.
        Runner.Result r = open("", "{'addrow': 'entryentity'}, {'click': 'dimdata'}, {'click': 'dimvalue'}, {'set': 'dimtype', 'value': '5'},"
                + "{'set': 'dimdata', 'value': 'x'}, {'set': 'dimdata_real', 'value': 'fah_evt_class'}, {'set': 'dimtype', 'value': '2'},"
                + "{'click': 'dimvalue'}");
        assertEquals(Arrays.asList("showErrorNotification: 请先选择维度类型。", "showErrorNotification: 请先选择维度类型。",
                "showErrorNotification: 请先选择维度信息。"), r.actions);
    }

    @Test
    void aRepickedDimensionDropsTheValuesOfTheOldOne() {
        // Re-picking 503 on the row that held 501 drops 501 and its value 301, so 503 is returned
        // with an empty list and null in the summary.
        Runner.Result r = open("'accounttable': 51, 'balancedim_str': '{\"dimValueMap_acctAsst\": {\"501\": [301]}}'",
                "{'row': 'entryentity', 'index': 0}, {'click': 'dimdata'},"
                + "{'closed': 'fah_ck_dimdataselect_bd_asstacttype', 'rows': [{'pk': 503, 'name': 'Project'}]}, {'click': 'btn_ok'}");
        assertTrue(r.actions.contains("returnDataToParent: {\"bizSimpleValueMap\":{},\"dimValueMap_acctAsst\":{503:[]},\"dimValueMap_biz\":{},"
                + "\"dimValueMap_common\":{},\"dimValueMap_desc\":{},\"dimValueMap_mcflowAsst\":{},\"empty\":false,\"showMessage\":\"Project:null\"}"),
                r.actions.toString());
    }
}
