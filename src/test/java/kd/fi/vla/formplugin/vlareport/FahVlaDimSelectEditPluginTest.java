/*
 * Drives the dimension picker fah_ck_vladimshow. It rebuilds entry rows from a passed map of
 * dimensions to values, and lets the user add dimensions and pick their values. On OK it returns a
 * summary text and a value map to its parent.
 */
package kd.fi.vla.formplugin.vlareport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.vla.formplugin.VlaData;

class FahVlaDimSelectEditPluginTest {
    private static Runner.Result open(String params, String steps) {
        // params is spliced into the params object and steps into the 'do' list, so each must be
        // comma-separated element text or empty.
        return Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'form': 'fah_ck_vladimshow', 'params': {" + params + "}}, 'do': [" + steps + "]}");
    }

    @Test
    void rebuildsThePassedValuesAddsPickedOnesAndReturnsSummaryAndMap() {
        // Starts from dimension 402 with value 321, opens row 0's dimension lookup, adds row 1 set
        // to dimension 401, picks values 301 and 302 in its value list, then confirms.
        Runner.Result r = open("'strucid': 21, 'vladimdatastr': '{\"402\":\"[321]\"}'", "{'f7': 'vladimdata', 'row': 0},"
                + "{'addrow': 'entryentity'}, {'set': 'vladimdata', 'value': 401, 'row': 1}, {'row': 'entryentity', 'index': 1},"
                + "{'click': 'dimvalue'}, {'closed': 'fah_ck_vladimvalue', 'rows': [{'pk': 301, 'name': 'A'}, {'pk': 302, 'name': 'B'}]},"
                + "{'click': 'btn_ok'}");
        // The lookup offers only structure 21's dimensions, 401 and 402; the value list opens on
        // bd_customer. The summary names project 321 and customers A,B, and the map holds 401 to
        // [301,302] and 402 to [321].
        assertEquals(Arrays.asList("showLookup: fah_ck_fulldimdata [id in (401,402)] callback vladimdata",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"bd_customer\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"closeCallBack\":\"fah_ck_vladimvalue\"}",
                "returnDataToParent: {\"item1\":\"项目:项目一,客户:A,B\",\"item2\":\"{401:\\\"[301,302]\\\",402:\\\"[321]\\\"}\"}", "close"), r.actions);
    }

    @Test
    void valuesNeedADimensionAndWithoutStructureTheLookupOffersNothing() {
        // Without strucid the lookup filter 1 = '-1' offers nothing; clicking dimvalue on a row
        // with no dimension only raises the "select dimension information first" error.
        Runner.Result r = open("", "{'addrow': 'entryentity'}, {'click': 'dimvalue'}, {'f7': 'vladimdata', 'row': 0}");
        assertEquals(Arrays.asList("showErrorNotification: 请先选择维度信息。", "showLookup: fah_ck_fulldimdata [1 = '-1'] callback vladimdata"), r.actions);
    }

    @Test
    void aRepickedDimensionDropsTheValuesOfTheOldOne() {
        // Row 0 held dimension 402. Switching it to 401 drops value 321, so the summary reads
        // customer:null and the map is empty.
        Runner.Result r = open("'strucid': 21, 'vladimdatastr': '{\"402\":\"[321]\"}'", "{'set': 'vladimdata', 'value': 401, 'row': 0},"
                + "{'click': 'btn_ok'}");
        assertEquals("returnDataToParent: {\"item1\":\"客户:null\",\"item2\":\"{}\"}", r.actions.get(0));
    }
}
