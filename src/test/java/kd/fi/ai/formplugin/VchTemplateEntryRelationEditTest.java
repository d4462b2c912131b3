/*
 * Checks the entry relation dialog, which links the amount entry of a bill to the other entries it
 * must join with. Rows choose a related entry, a query type and, for match, a relation condition;
 * OK returns the bill type, the amount entry, the related entries and one DTO per row. Incomplete
 * rows are listed in one error, and any related entry without a row needs a confirm before
 * returning.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class VchTemplateEntryRelationEditTest {
    /**
     * relateentries separates entry keys with semicolons and includes the amount entry itself.
     */
    private static final String OPEN = "'open': {'form': 'ai_vchtemp_entryrel', 'params': {'billtype': 'im_saloutbill',"
            + " 'amtentrynum': 'billentry', 'relateentries': 'billentry;settleentry'}}";

    @Test
    void storedRelationsAreShownEditedAndReturned() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("entry-relation.json");
        assertEquals("setText: labelap: 金额所在分录体：物料明细；需要关联的分录体：物料明细、结算明细。", r.actions.get(0));
        // The related entry combo leaves out billentry because it is the amount entry.
        assertEquals("setComboItems: relateentry: [settleentry=结算明细]", r.actions.get(2));
        assertTrue(r.model.contains("relation=amount > settleamount, relationdesc=金额 > 结算金额"), r.model);
        // A selectone row returns an empty relation, while the match row keeps its condition.
        assertEquals("returnDataToParent: {\"amtEntry\":\"billentry\",\"billType\":\"im_saloutbill\",\"relateDTOList\":["
                + "{\"amtEntry\":\"billentry\",\"queryType\":\"match\",\"relateEntry\":\"settleentry\",\"relation\":\"amount > settleamount\"},"
                + "{\"amtEntry\":\"billentry\",\"queryType\":\"selectone\",\"relateEntry\":\"settleentry\",\"relation\":\"\"}],"
                + "\"relateEntries\":\"billentry;settleentry\"}", r.actions.get(r.actions.size() - 2));
    }

    @Test
    void incompleteRowsAreListedAndUnusedEntriesNeedConfirming() {
        Runner.Result r = Runner.run("{" + OPEN + ", 'do': [{'addrow': 'entry'}, {'addrow': 'entry'},"
                + " {'set': 'relateentry', 'value': 'settleentry', 'row': 1}, {'set': 'querytype', 'value': 'match', 'row': 1},"
                + " {'click': 'btnok'}]}");
        // Row 1 lacks both entry and query type; row 2 uses match, which needs a relation
        // condition, so its missing condition is reported.
        assertEquals("error: 第1行：关联分录体为空,取值方式为空;第2行：关联条件配置为空;", r.actions.get(r.actions.size() - 1));
        // settleentry2 is listed but given no row, so OK asks for confirmation; answering Yes lets
        // the return go ahead.
        r = Runner.run("{" + OPEN.replace("billentry;settleentry", "billentry;settleentry;settleentry2") + ", 'do': [{'addrow': 'entry'},"
                + " {'set': 'relateentry', 'value': 'settleentry', 'row': 0}, {'set': 'querytype', 'value': 'selectone', 'row': 0},"
                + " {'click': 'btnok'}, {'confirm': 'confirm', 'answer': 'Yes'}]}");
        assertTrue(r.actions.get(r.actions.size() - 3).startsWith("showConfirm: 分录体settleentry2未配置与金额所在分录体物料明细的关联关系，是否继续？"),
                r.actions.toString());
        assertTrue(r.actions.get(r.actions.size() - 2).startsWith("returnDataToParent: "));
    }
}
