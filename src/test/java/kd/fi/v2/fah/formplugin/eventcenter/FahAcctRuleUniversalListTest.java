/*
 * Replays a scripted session of the bill-type-wide accounting rule list and checks its row counts
 * and the lists those counts open. The script helper here is also used by the universal plugin
 * test.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahAcctRuleUniversalListTest {
    static String script(String name) throws IOException {
        // Reads the file as UTF-8, relative to the working directory.
        return new String(Files.readAllBytes(Paths.get("examples/group-d/" + name)), StandardCharsets.UTF_8);
    }

    @Test
    void rowsCountTheRulesOfTheirBillTypeAndTheCountsOpenTheLists() throws IOException {
        Runner.Result r = Runner.run(script("acct-rule-universal-list.json"));
        // Opening filters bill types to ar_finarbill. The event rule and accounting rule counts
        // open lists limited to their rule ids, and the dispatch scheme count opens its list with
        // the filter cleared.
        assertEquals(Arrays.asList(
                "filterColumnFilter: srcbilltype.number: [number in (ar_finarbill)]",
                "filterF7Filter: srcbilltype: [number in (ar_finarbill)]",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_evt_gen_rule\",\"linkQueryPkIds\":[300,301],"
                        + "\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_acctrule\",\"linkQueryPkIds\":[500],"
                        + "\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_evt_dispatch_scheme\",\"showType\":\"MainNewTabPage\","
                        + "\"status\":\"ADDNEW\",\"customParams\":{\"param_clear_filter\":true}}"),
                r.actions, r.output);
        // Row 0 counts two event rules, one accounting rule and one dispatch scheme, matching the
        // ids opened above.
        assertTrue(r.rows.get(0).endsWith("evt_rule_cnt=2, acct_rule_cnt=1, dispatch_scheme_cnt=1}"), r.rows.get(0));
        // a bill type without rules shows zeros, and its count opens nothing
        assertTrue(r.rows.get(1).endsWith("evt_rule_cnt=0, acct_rule_cnt=0, dispatch_scheme_cnt=0}"), r.rows.get(1));
    }
}
