/*
 * Checks the bill-area dialog for a dispatch scheme, where zones are listed per row and the edited
 * zone list returns as JSON.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahDispBillAreaEditTest {
    /**
     * The opening list holds two zones: zone 0 on the bill head with one field setting, zone 1 on
     * entry with none.
     */
    private static final String OPEN = "'open': {'form': 'fah_disp_bill_area', 'params': {'group': 'cas_recbill', 'fieldsetting':"
            + " '{\"zones\":[{\"index\":\"0\",\"zone\":\"cas_recbill\",\"enable\":true,\"fieldSettings\":[{\"dbfield\":\"fkey1\"}]},"
            + "{\"index\":\"1\",\"zone\":\"entry\",\"enable\":false,\"fieldSettings\":[]}]}'}}";

    @Test
    void zonesWithFieldsOrTakenByAnotherRowStayAndAMovedZoneLosesItsFields() {
        // Row 0 cannot move because its zone has fields. Row 1 cannot take cas_recbill because row
        // 1 in 1-based counting already holds it. Row 1 then moves to fee, and OK returns it with
        // an empty field list.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'set': 'zone', 'value': 'entry', 'row': 0},"
                + " {'set': 'zone', 'value': 'cas_recbill', 'row': 1}, {'set': 'zone', 'value': 'fee', 'row': 1}, {'click': 'btnok'}]}");
        // The combo items list the bill and its two entries with captions built from the bill
        // name.
        assertEquals(Arrays.asList("setComboItems: zone: [cas_recbill=收款单, entry=收款单.收款明细, fee=收款单.费用明细]",
                "showTipNotification: 单据区域已经配置分流字段，不能修改。",
                "showTipNotification: 所选单据区域在第1行已配置，不能重复选择。",
                "returnDataToParent: {\"zones\":[{\"enable\":true,\"fieldSettings\":[{\"dbfield\":\"fkey1\"}],\"index\":\"0\","
                        + "\"zone\":\"cas_recbill\"},{\"enable\":false,\"fieldSettings\":[],\"index\":\"1\",\"zone\":\"fee\"}]}",
                "close"), r.actions);
    }

    @Test
    void repeatedZonesKeepTheDialogOpen() {
        // A third row set to entry is refused because the second row already holds it, the row
        // named in 1-based counting.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'op': 'newentry'}, {'set': 'zone', 'value': 'entry', 'row': 2}]}");
        assertEquals("showTipNotification: 所选单据区域在第2行已配置，不能重复选择。", r.actions.get(2));
        // Two new rows left blank count as a repeat, so OK is refused and the dialog stays open.
        r = Runner.run("{" + OPEN + ", 'do': [{'op': 'newentry'}, {'op': 'newentry'}, {'click': 'btnok'}]}");
        assertEquals("showTipNotification: 单据区域选择重复，请检查。", r.actions.get(r.actions.size() - 1));
    }

    @Test
    void aRowAddedPastTheStoredZonesIsReturnedAsANewZone() {
        // A third row set to fee comes back with index 2, type 1, disabled and with no fields; the
        // stored zones keep their entries and, lacking a type in the input, return without one.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'op': 'newentry'}, {'set': 'zone', 'value': 'fee', 'row': 2}, {'click': 'btnok'}]}");
        assertEquals(Arrays.asList("returnDataToParent: {\"zones\":[{\"enable\":true,\"fieldSettings\":[{\"dbfield\":\"fkey1\"}],\"index\":\"0\","
                + "\"zone\":\"cas_recbill\"},{\"enable\":false,\"fieldSettings\":[],\"index\":\"1\",\"zone\":\"entry\"},"
                + "{\"enable\":false,\"fieldSettings\":[],\"index\":\"2\",\"type\":\"1\",\"zone\":\"fee\"}]}", "close"),
                r.actions.subList(r.actions.size() - 2, r.actions.size()));
    }
}
