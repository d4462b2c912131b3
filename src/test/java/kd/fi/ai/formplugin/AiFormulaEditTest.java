/*
 * Drives the ai_formula form through Runner scripts and checks only the recorded actions, picking
 * them by position or by action prefix. The first test replays an example script and checks two
 * things: the field tree the form offers, and the formula it returns to its parent. The second
 * opens the form with a base64-serialized entry filter, then expands tree nodes to see which
 * children load on demand. The third leaves a formula unfinished and checks that confirming it
 * gives a syntax error and returns nothing.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Runner;

class AiFormulaEditTest {
    @Test
    void theNumericFieldTreeBuildsAFormulaThatIsCheckedTranslatedAndReturned() throws IOException {
        // The example file formula-edit.json is loaded through AccountMapTypeListTest.runExample,
        // so this test depends on that helper and on the example file staying as it is.
        Runner.Result r = AccountMapTypeListTest.runExample("formula-edit.json");
        // the formula form offers only the numeric fields
        assertEquals("addNode: tv_fields: im_saloutbill(销售出库单)[im_saloutbill#totalamount(总金额), billentry(物料明细)"
                + "[billentry#qty(数量), billentry#amount(金额)], settleentry(结算明细)[settleentry#settleamount(结算金额)]]", r.actions.get(0));
        // dataStr is a JSON string nested inside the outer JSON, which is why its quotes are
        // escaped twice. The check reads the second-to-last action, so exactly one more action
        // must follow the return.
        assertEquals("returnDataToParent: {\"dataStr\":\"{\\\"description\\\":{\\\"zh_CN\\\":\\\"Total\\\"},\\\"exprTran\\\":"
                + "\\\"总金额*数量\\\",\\\"expression\\\":\\\"totalamount*qty\\\"}\",\"status\":true}", r.actions.get(r.actions.size() - 2));
    }

    @Test
    void aReferenceExpressionOffersOnlyItsEntryAndNodesLoadedOnDemandLeaveOutTheIdFieldsAsTheShownTreeDoes() {
        // The entry filter reaches the form as a base64 string made by SerializationUtils. It
        // names the main entity and billentry, so settleentry is outside the filter.
        String entryFilter = SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList("im_saloutbill", "billentry")));
        Runner.Result r = Runner.run("{'open': {'form': 'ai_formula', 'params': {'build': 'im_saloutbill', 'entitynumber': 'im_saloutbill',"
                + " 'srcMainEntityType': 'FahDvfRefExprEdit', 'entryFilterSet': '" + entryFilter + "'}}, 'do': [{'expandnode': 'billentry', 'tree': 'tv_fields'},"
                + " {'expandnode': 'billentry#material', 'tree': 'tv_fields'}, {'expandnode': 'settleentry', 'tree': 'tv_fields'}]}");
        // endsWith pins the root's last child to billentry, which shows that settleentry is left
        // out of the first tree.
        assertTrue(r.actions.get(0).endsWith("im_saloutbill#totalamount(总金额), billentry(物料明细)]"), r.actions.get(0));
        // Each expandnode step yields one addNodes action, in step order. Expanding billentry
        // lists material but no id field. Expanding settleentry, which the filter excludes, still
        // yields an action, but with an empty list.
        assertEquals(Arrays.asList("addNodes: tv_fields: [billentry#material(物料), billentry#qty(数量), billentry#amount(金额)]",
                "addNodes: tv_fields: [billentry#material.number(编码), billentry#material.name(名称)]", "addNodes: tv_fields: []"),
                r.actions("addNodes"));
    }

    @Test
    void anIncompleteFormulaIsRefusedWithItsSyntaxError() {
        // The stored formula is totalamount. Clicking the multiplication button appends an
        // operator with no right operand, so the expression ends too early.
        Runner.Result r = Runner.run("{'open': {'form': 'ai_formula', 'params': {'build': 'im_saloutbill', 'entitynumber': 'im_saloutbill',"
                + " 'formula': '{\"expression\": \"totalamount\"}'}}, 'do': [{'click': 'btnmultiplication'}, {'click': 'btnok'}]}");
        // The refusal must be the last action, after the btnok click.
        assertEquals("showErrorNotification: 表达式有语法错误：“the formula ends too early”。", r.actions.get(r.actions.size() - 1));
        // A refused formula must never reach the parent form.
        assertTrue(r.actions("returnDataToParent").isEmpty());
    }
}
