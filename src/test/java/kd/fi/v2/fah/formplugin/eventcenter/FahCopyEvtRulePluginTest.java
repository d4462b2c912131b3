/*
 * Checks the copy-event-rule dialog, which takes the source rule as a JSON parameter and returns
 * the source id with the new numbers and names typed into its grid, after validating them.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahCopyEvtRulePluginTest {
    /**
     * R12 is stored as an existing rule so that reusing its number can be refused; the source rule
     * R11 arrives with a localized name map.
     */
    private static final String OPEN = "'data': {'fah_evt_gen_rule': [{'id': 12, 'number': 'R12', 'name': 'Purchase'}]},"
            + " 'open': {'form': 'fah_cp_evt_rule', 'params': {'cpEvtRule': '{\"id\": 11, \"number\": \"R11\", \"name\": {\"zh_CN\": \"Sales\"}}'}}";

    /**
     * Builds the two set steps that fill one grid row's number and name.
     */
    private static String row(int i, String number, String name) {
        return "{'set': 'entrynumber', 'value': '" + number + "', 'row': " + i + "}, {'set': 'entryname', 'value': '" + name + "', 'row': " + i + "}";
    }

    @Test
    void okReturnsTheSourceRuleAndTheNewNumbersAndNames() {
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'addrow': 'entryentity'}, " + row(0, "R21", "Copy A")
                + ", {'addrow': 'entryentity'}, " + row(1, "R22", "Copy B") + ", {'click': 'btnok'}]}");
        // The fourth output line is the model dump, whose header shows the source number and the
        // zh_CN name taken from the parameter.
        assertEquals("model: fah_cp_evt_rule{id=0, evtrulenumber=R11, evtrulename=Sales", r.output.split("\n")[3].split(", entryentity")[0]);
        // Each new name goes back wrapped in a zh_CN map, in row order.
        assertEquals(Arrays.asList("returnDataToParent: {\"cpRuleId\":11,\"newRuleNumberName\":[{\"name\":{\"zh_CN\":\"Copy A\"},"
                + "\"number\":\"R21\"},{\"name\":{\"zh_CN\":\"Copy B\"},\"number\":\"R22\"}]}", "close"), r.actions);
    }

    @Test
    void emptyRowsDuplicatesAndStoredNumbersAreRefused() {
        // Five OKs give six tips. With no rows there is nothing to enter; a blank row lacks number
        // and name; R12 already exists. Two rows of R21 and Copy A then fail both the
        // duplicate-number and the duplicate-name check on the same OK, and R2-2 breaks the
        // letters, digits and underscore rule.
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'click': 'btnok'}, {'addrow': 'entryentity'}, {'click': 'btnok'},"
                + row(0, "R12", "Copy A") + ", {'click': 'btnok'}, {'addrow': 'entryentity'}, " + row(0, "R21", "Copy A") + ", "
                + row(1, "R21", "Copy A") + ", {'click': 'btnok'}, " + row(1, "R2-2", "Copy B") + ", {'click': 'btnok'}]}");
        assertEquals(Arrays.asList("showTipNotification: 请录入数据。", "showTipNotification: 编码、名称不能为空。",
                "showTipNotification: 编码“R12”已存在，请重新录入。", "showTipNotification: 分录中存在重复编码：R21。",
                "showTipNotification: 分录中存在重复名称：Copy A。", "showTipNotification: 编码只能由字母、数字和下划线组成。"), r.actions);
    }
}
