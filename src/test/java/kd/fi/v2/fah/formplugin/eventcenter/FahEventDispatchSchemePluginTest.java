/*
 * Checks the dispatch scheme editor. Each test loads the same reference data, may insert saved
 * rule rows through SQL, and opens scheme 5 for editing. Rows are grouped by zone and
 * organization, and the save is stopped by the licence tip after the edited rows have been written
 * to the temporary rule table. Further tests cover grid metadata, per-zone row limits and the
 * duplicate check on saved rules.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventDispatchSchemePluginTest {
    /**
     * The licence tip that blocks the save.
     */
    private static final String NO_LICENCE = "showTipNotification: 没有会计事件库模块许可，请先购买许可。";
    /**
     * Start of an insert into the rule table; rule() supplies each values tuple.
     */
    private static final String RULE = "insert into t_fah_evt_disp_rule (fid, fdispatchid, fserialnumber, forgid, fvaluezone, fdispgrp,"
            + " feffectdate, fexpiredate, fstatus, fenable, fneedgenevt, fkey1) values ";
    /**
     * Two organizations and three customers feed the grids. The scheme's zone 0 on the bill head
     * is enabled with payer stored in fkey1, and zone 1 on entry is disabled without fields.
     * Organization 100 uses org type 10, while 200 is marked custom.
     */
    private static final String DATA = "'data': {"
            + "'bos_org': [{'id': 100, 'number': 'O100', 'name': 'Head office'}, {'id': 200, 'number': 'O200', 'name': 'Branch'}],"
            + "'bd_customer': [{'id': 31, 'number': 'C001'}, {'id': 32, 'number': 'C002'}, {'id': 33, 'number': 'C003'}],"
            + "'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': 'Receipt'}],"
            + "'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'srcbillorgfield': 'org'}],"
            + "'fah_evt_gen_rule': [{'id': 501, 'number': 'R1', 'name': 'Receipt event'}],"
            + "'fah_evt_disp_en': [{'id': 901, 'dispatchid': 5, 'entryentity': [{'evtgenrule': 501}]}],"
            + "'fah_evt_dispatch_scheme': [{'id': 5, 'number': 'DS01', 'group': 'cas_recbill', 'org': 100, 'masterid': 5,"
            + "  'fieldsetting': '{\"zones\":[{\"index\":\"0\",\"zone\":\"cas_recbill\",\"type\":\"1\",\"enable\":true,"
            + "\"fieldSettings\":[{\"fieldname\":\"Payer\",\"fieldsource\":\"payer\",\"dbfield\":\"fkey1\"}]},"
            + "{\"index\":\"1\",\"zone\":\"entry\",\"type\":\"1\",\"enable\":false,\"fieldSettings\":[]}]}'}],"
            + "'fah_valmap_type_org': [{'id': 11, 'maptype': 5, 'ownorg': 100, 'orgtype': '10'},"
            + "  {'id': 12, 'maptype': 5, 'ownorg': 200, 'iscustom': true}]}";
    private static final String OPEN = "'open': {'form': 'fah_evt_dispatch_scheme', 'status': 'EDIT', 'pk': 5}";

    /**
     * Builds one saved rule of scheme 5 in zone cas_recbill and group 901 with status C and both
     * flags set to 1; key becomes its fkey1 value.
     */
    private static String rule(int id, int serial, int org, String key) {
        return "(" + id + ", 5, " + serial + ", " + org + ", 'cas_recbill', 901, '2024-01-01', '2999-12-31', 'C', '1', '1', '" + key + "')";
    }

    /**
     * Keeps only the rows added to the temporary rule table, in the order they were written.
     */
    private static List<String> temp(Runner.Result r) {
        return r.changes.stream().filter(c -> c.startsWith("+ t_fah_evt_disp_rule_tmp")).collect(Collectors.toList());
    }

    @Test
    void editedRowsOfBothOrgsReachThePageBatchThoughTheLicenceStopsTheSave() {
        // Rules 601 and 602 belong to organization 100 with serials 1 and 2, rule 603 to 200. Row
        // 1 gets customer 33, a new row 2 gets 32; after switching to 200 through the custom
        // button and tree, row 0 gets a note.
        Runner.Result r = Runner.run("{" + DATA + ", 'sql': [\"" + RULE + rule(601, 1, 100, "C001") + ", " + rule(602, 2, 100, "C002")
                + ", " + rule(603, 1, 200, "C003") + "\"], " + OPEN + ", 'do': ["
                + "{'set': 'dispatch_fkey11', 'value': 33, 'row': 1}, {'op': 'newentry1'}, {'set': 'dispatch_fkey11', 'value': 32, 'row': 2},"
                + "{'item': 'bar_custom'}, {'node': '200', 'tree': 'treeviewap'}, {'set': 'rulenote1', 'value': 'branch', 'row': 0},"
                + "{'op': 'save'}]}");
        // The organization tree is rooted at the org-scope node with both organizations below.
        assertTrue(r.actions.contains("addNode: treeviewap: root(适用组织)[100(Head office), 200(Branch)]"), r.output);
        // The licence tip comes after other actions, and the save is cancelled last.
        int tip = r.actions.indexOf(NO_LICENCE);
        assertTrue(tip > 0 && r.actions.get(r.actions.size() - 1).equals("operationCancelled: save"), r.output);
        List<String> temp = temp(r);
        assertEquals(3, temp.size(), r.output);
        // The new row gets id 100002 and serial 3 and is marked A, while the edited rows keep
        // their ids and are marked U. Rule 602 shows C003, and 603 of organization 200 carries the
        // note.
        assertTrue(temp.get(0).matches(".*fid=100002, fdispatchid=5, fserialnumber=3, forgid=100, .*fkey1=C002.*fchangetype=A}"), temp.get(0));
        assertTrue(temp.get(1).matches(".*fid=602, .*fserialnumber=2, forgid=100, .*fkey1=C003.*fchangetype=U}"), temp.get(1));
        assertTrue(temp.get(2).matches(".*fid=603, .*forgid=200, .*frulenote=branch, fkey1=C003.*fchangetype=U}"), temp.get(2));
        // The model keeps the organization list as JSON, with 100 not custom.
        assertTrue(r.model.contains("\"orgs\":[{\"custom\":false,\"description\":\"\",\"id\":100"), r.model);
    }

    @Test
    void theGridsOfferTheViewLinkAndLockTheDuplicateCheck() {
        Runner.Result r = Runner.run("{" + DATA + ", " + OPEN + "}");
        // The first metadata update of the second zone's grid is inspected.
        String grid = r.actions("updateControlMetadata: entryentity2").get(0);
        // The operation column offers one view item bound to evtruleview2.
        assertTrue(grid.contains("{\"key\":\"operationcol2\",\"caption\":\"操作列\",\"visible\":true,\"operationItems\":"
                + "[{\"id\":\"5CEDTBYTHK05\",\"caption\":\"查看\",\"operationKey\":\"evtruleview2\"}]}"), grid);
        // The duplicate-check column is shown but not editable.
        assertTrue(grid.contains("{\"key\":\"check2\",\"caption\":\"校验重复\",\"visible\":true,\"editable\":false}"), grid);
    }

    @Test
    void aZoneWithoutConditionFieldsTakesOnlyOneRow() {
        // Zone 1 has no condition fields, so the first newentry2 adds a row and the second is
        // refused with one tip and cancelled.
        Runner.Result r = Runner.run("{" + DATA + ", " + OPEN + ", 'do': [{'op': 'newentry2'}, {'op': 'newentry2'}]}");
        assertEquals(1, r.actions("showTipNotification: 所属分流区域未启用条件字段").size(), r.output);
        assertEquals("operationCancelled: newentry2", r.actions.get(r.actions.size() - 1));
        // The single row gets serial 1 and organization 100.
        assertTrue(r.model.contains("entryentity2=[entryentity2{id=0, seq=1, serialnumber2=1, eorg2=#100,"), r.model);
    }

    @Test
    void savedRulesWithTheSameConditionsAndOverlappingDatesAreListedAsDuplicates() {
        // Rules 601 and 604 share key C001, so both are flagged as duplicates.
        Runner.Result r = Runner.run("{" + DATA + ", 'sql': [\"" + RULE + rule(601, 1, 100, "C001") + ", " + rule(602, 2, 100, "C002")
                + ", " + rule(604, 3, 100, "C001") + "\"], " + OPEN + "}");
        // The duplicate tab is made visible.
        assertTrue(r.actions.contains("setVisible: true tabap1"), r.output);
        // The duplicate row lists serials 1 and 3, and the second zone has no duplicates.
        assertTrue(r.model.contains("dupentry1=[dupentry1{id=0, seq=1, serialnums1=1,3}]"), r.model);
        assertTrue(!r.model.contains("dupentry2=[dupentry2"), r.model);
    }

    @Test
    void aZoneHoldingAHundredRowsTakesNoMore() {
        // A hundred saved rules, keys K1 to K100 with serials 1 to 100, fill zone cas_recbill for
        // organization 100.
        StringBuilder rules = new StringBuilder(RULE);
        for (int i = 1; i <= 100; i++) {
            rules.append(i > 1 ? ", " : "").append(rule(700 + i, i, 100, "K" + i));
        }
        Runner.Result r = Runner.run("{" + DATA + ", 'sql': [\"" + rules + "\"], " + OPEN + ", 'do': [{'op': 'newentry1'}]}");
        // At a hundred rows another newentry1 is refused with the limit tip and cancelled, so no
        // row 101 appears.
        assertEquals(1, r.actions("showTipNotification: 每个取值区域最大数量不能超过100行。").size(), r.output);
        assertEquals("operationCancelled: newentry1", r.actions.get(r.actions.size() - 1));
        assertTrue(r.model.contains("seq=100,") && !r.model.contains("seq=101,"), r.model);
    }
}
