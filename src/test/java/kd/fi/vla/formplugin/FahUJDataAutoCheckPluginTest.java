/*
 * Opens the fah_autochecktool form for system id 1, sets an event number and optionally a ledger
 * model, clicks check and reads the last text written to the ntextbot log. The tests cover a full
 * trace that ends in a flagged ledger row, a model without an event field that is matched by
 * journal ids, a missing event that stops after the first stage, and the form's own field checks.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahUJDataAutoCheckPluginTest {
    /**
     * The values are spliced in just before the final check click with no separator added, so a
     * non-empty values string must end with a comma. The key basedatasysytemid must match the
     * form's parameter key exactly.
     */
    private static Runner.Result check(String data, String values) {
        return Runner.run("{" + data + ", 'open': {'form': 'fah_autochecktool', 'params': {'basedatasysytemid': '1'}},"
                + " 'do': [" + values + " {'click': 'check'}]}");
    }

    /**
     * Only the last setText on ntextbot is read, as the final state of the log; if none was
     * written, get(-1) throws IndexOutOfBoundsException.
     */
    private static String log(Runner.Result r) {
        List<String> texts = r.actions("setText: ntextbot: ");
        return texts.get(texts.size() - 1);
    }

    @Test
    void tracesTheEventThroughEveryStoreAndFlagsTheLedgerRowOutOfStep() {
        Runner.Result r = check(VlaData.CHECK_DATA_AND_SQL, "{'set': 'eventno', 'value': 'EV-001'}, {'set': 'vlamodel', 'value': 66},");
        String log = log(r);
        assertTrue(log.contains("配置的数据库体系信息为：UJ01,大宽表体系") && log.contains("RT-001\t\t\t\t事件对应的请求任务数据的任务号"), log);
        for (String passed : Arrays.asList("事件数据状态检查通过。", "事件数据对应的请求任务状态检查通过。", "CDC分组任务数据及状态检查通过。", "大宽表同步数据检查通过。")) {
            assertTrue(log.contains("***\t\t" + passed), passed);
        }
        // endsWith pins the exact tail, including the tab layout and the closing row of asterisks,
        // so any change to the log format fails here.
        assertTrue(log.endsWith("\"分户账数据同步数据异常，大宽表数据数据状态和分户账数据状态标记删除状态不一致，异常行ID为：5012。\"\n\t | \t\t\n"
                + "****************************************************************************************************************************************\n"), log);
    }

    @Test
    void aModelWithoutEventFieldIsMatchedByJournalIdsWithANotice() {
        String log = log(check(VlaData.CHECK_DATA_AND_SQL, "{'set': 'eventno', 'value': 'EV-001'}, {'set': 'vlamodel', 'value': 67},"));
        assertTrue(log.contains("分户账模型数据结构未配置事件ID") && log.contains("存在大宽表行数据未同步分户账数据，但是不一定存在问题，可能不满足分户账数据过滤条件导致，差异行ID为：5012。"), log);
    }

    @Test
    void aMissingEventStopsAfterTheEventStageAndTheFormChecksItsFields() {
        Runner.Result r = check(VlaData.CHECK_DATA_AND_SQL, "{'set': 'eventno', 'value': 'EV-404'},");
        String log = log(r);
        assertTrue(log.contains("\"事件数据不存在。\"") && log.contains("事件创建状态不满足【最终】状态") && !log.contains("开始执行事件数据对应的请求任务状态检查"), log);
        // The first click comes before any field is set and gives the required-field error. Model
        // 68 then comes from a different system than the one opened, which gives the mismatch
        // error.
        r = check(VlaData.CHECK_DATA_AND_SQL, "{'click': 'check'}, {'set': 'eventno', 'value': 'EV-001'}, {'set': 'vlamodel', 'value': 68},");
        assertEquals(Arrays.asList("showErrorNotification: 请填写必录字段。", "showErrorNotification: 当前选择的分户账模型来源的体系与当前选择的数据库体系不一致。"),
                r.actions);
    }
}
