/*
 * Checks the template upgrade run behind a progress bar: each template's XML is read and its
 * condition and voucher status columns rewritten, then the upgrade parameter is moved from 1 to 2.
 * On success the form closes; if any template XML fails to parse, a background failure and a
 * failure progress text are shown, and no change is kept.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class VchTemplateUpgradeProgressTest {
    /**
     * Templates 1 and 2 are fixed, one with submit true and a filter expression and one with
     * submit false; the third template's XML is what each test varies.
     */
    private static Runner.Result run(String thirdXml) {
        return Runner.run("{'data': {'ai_vchtemplate': [{'id': 1, 'fxml': \"<VCHTemplate submit='true'><FilterSet><Expression>billstatus = 'C'"
                + "</Expression></FilterSet></VCHTemplate>\"}, {'id': 2, 'fxml': \"<VCHTemplate submit='false'/>\"},"
                + " {'id': 3, 'fxml': \"" + thirdXml + "\"}]},"
                + " 'sql': [\"insert into t_ai_sysparam (fkey, fvalue) values ('fi.ai.vchtemplate.upgrade.condition&voucherstatus', '1')\"],"
                + " 'open': {'form': 'ai_vchtemplateupgrade', 'params': {'pageId': 'p1', 'task': 'refreshCondition'}}, 'do': [{'tick': 2}]}");
    }

    @Test
    void rewritesConditionAndStatusOfEveryTemplateThenCloses() {
        Runner.Result r = run(" ");
        // The close is recorded before the final 100 progress update.
        assertEquals(Arrays.asList("start: progressbarap", "progress: progressbarap: 0", "close", "progress: progressbarap: 100"), r.actions);
        assertEquals("~ t_ai_sysparam {fkey=fi.ai.vchtemplate.upgrade.condition&voucherstatus, fvalue=2}", r.changes.get(0));
        // A submit true template gets the filter expression as JSON in fcondition and voucher
        // status 2.
        assertTrue(r.changes.get(1).contains("fcondition={\"expression\":\"billstatus = 'C'\"}, fvoucherstatus=2"), r.changes.get(1));
        // A template without a filter gets an empty fcondition and voucher status 1.
        assertTrue(r.changes.get(2).contains("fcondition=, fvoucherstatus=1"), r.changes.get(2));
        assertEquals(3, r.changes.size());
    }

    @Test
    void aBrokenTemplateShowsTheFailureInsteadOfClosing() {
        // Unclosed XML makes the parser fail, and the error is wrapped with the text "not a
        // voucher template".
        Runner.Result r = run("<VCHTemplate");
        assertEquals(Arrays.asList("start: progressbarap", "progress: progressbarap: 0",
                "backgroundFailed: java.lang.IllegalArgumentException: not a voucher template: XML document structures must start and end"
                        + " within the same entity.", "progress: progressbarap: 100 数据升级失败，请联系技术人员处理。"), r.actions);
    }

    @Test
    void aFailedUpgradeLeavesTheUpgradeParameterForARetry() {
        Runner.Result r = run("<VCHTemplate");
        // Because nothing is written, the parameter stays at 1 and the upgrade can run again.
        assertTrue(r.changes.isEmpty(), String.valueOf(r.changes));
    }
}
