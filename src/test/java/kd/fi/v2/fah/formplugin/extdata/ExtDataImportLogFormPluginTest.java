/*
 * Drives the external-data import log form in view mode with one event class, one event and four
 * log rows. Their dataid values are a valid event key, zero, a non-numeric string and an unknown
 * key. Each run presses the open-external-data button. The tests then check the button's enable
 * state, and either the two showForm calls (embedded, then in a new tab) or the tip shown twice in
 * their place.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class ExtDataImportLogFormPluginTest {
    private static final String DATA = "'data': {'ai_eventclass': [{'id': 31, 'number': 'EV01', 'name': 'Sales'}],"
            + " 'ai_event': [{'id': 41, 'number': 'E1', 'eventclass': 31}],"
            + " 'fah_extdata_import_log': [{'id': 51, 'dataid': '41'}, {'id': 52, 'dataid': '0'}, {'id': 53, 'dataid': '12a'},"
            + " {'id': 54, 'dataid': '99'}]}";

    /**
     * Builds the whole run spec as one single-quoted JSON-like string; only the log's primary key
     * changes between runs.
     */
    private static Runner.Result open(int pk) {
        return Runner.run("{" + DATA + ", 'open': {'form': 'fah_extdata_import_log', 'status': 'VIEW', 'pk': " + pk + "},"
                + " 'do': [{'item': 'tbopenextdata'}]}");
    }

    @Test
    void embedsAndOpensTheLinkedExternalRecord() {
        // Shared tail of both showForm payloads: pkId 41 is the event named by log 51, and modelId
        // 31 is that event's class, whose number EV01 gives the form id fah_e_ev01.
        String shown = "\"status\":\"VIEW\",\"pkId\":41,\"customParams\":{\"modelId\":31,\"showError\":\"true\"}}";
        Runner.Result r = open(51);
        assertEquals(Arrays.asList("setEnable: true tbopenextdata",
                "showForm: {\"formId\":\"fah_e_ev01\",\"showType\":\"InContainer\",\"targetKey\":\"extdata\"," + shown,
                "showForm: {\"formId\":\"fah_e_ev01\",\"showType\":\"MainNewTabPage\"," + shown), r.actions);
        assertEquals("fah_extdata_import_log{id=51, logid=51, filename=, sheetname=, rowno=0, dataid=41, srcbilltype=, operation=, status=, message=}", r.model);
    }

    @Test
    void aLogWithoutUsableDataOnlyTips() {
        assertEquals(Arrays.asList("setEnable: false tbopenextdata", "showTipNotification: 当前日志没有关联的外部数据，可能导入失败或中断。",
                "showTipNotification: 当前日志没有关联的外部数据，可能导入失败或中断。"), open(52).actions);
        // A dataid of 12a leaves the button enabled but cannot be parsed, while 99 parses and
        // finds no event, so only its second action is checked.
        assertEquals(Arrays.asList("setEnable: true tbopenextdata", "showTipNotification: 数据id格式异常，无法跳转。",
                "showTipNotification: 数据id格式异常，无法跳转。"), open(53).actions);
        assertEquals("showTipNotification: 未找到关联的外部数据记录。", open(54).actions.get(1));
    }
}
