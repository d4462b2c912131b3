/*
 * Exercises the expression editor form through the test host's Runner and checks both the model
 * fields it writes and the ordered list of UI actions it records. The first test replays a stored
 * example script and reads results by position in the actions list, so an added or removed action
 * in the form shifts indices 2 to 5. The second test builds its script inline and stops at a
 * refused OK.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class ExpressionEditTest {
    @Test
    void nodesAndOperatorsBuildTheExpressionWhichIsTranslatedAndReturned() throws IOException {
        // The whole editing session, including tree clicks, search and OK, comes from the named
        // example file.
        Runner.Result r = AccountMapTypeListTest.runExample("expression-edit.json");
        assertTrue(r.model.contains("fexpression={billno}{material.name}>={customer}"), r.model);
        assertTrue(r.model.contains("ftranexpr={单据编号}{物料.名称}>={客户}"), r.model);
        assertEquals("addNodes: tv_fields: [billentry#material(物料), billentry#qty(数量), billentry#amount(金额)]", r.actions.get(2));
        // the search keeps the entries and the fields whose caption holds the text
        assertEquals("addNode: tv_fields: im_saloutbill(销售出库单)[im_saloutbill#totalamount(总金额), billentry(物料明细)"
                + "[billentry#amount(金额)], settleentry(结算明细)[settleentry#settleamount(结算金额)]]", r.actions.get(3));
        // The return action carries a JSON object whose dataStr field is itself a JSON string, so
        // it is parsed twice.
        JSONObject returned = JSON.parseObject(r.actions.get(4).substring("returnDataToParent: ".length()));
        JSONObject expr = JSON.parseObject(returned.getString("dataStr"));
        assertEquals("DynamicText", expr.getString("exprType"));
        assertEquals("{单据编号}{物料.名称}>={客户}", expr.getString("exprTran"));
        assertEquals("close", r.actions.get(5));
    }

    @Test
    void fieldsOfTwoEntriesAreRefusedAndTheDialogStaysOpen() {
        Runner.Result r = Runner.run("{'open': {'form': 'ai_expression', 'params': {'build': 'im_saloutbill', 'entitynumber':"
                + " 'im_saloutbill'}}, 'do': [{'node': 'billentry#amount', 'tree': 'tv_fields'}, {'click': 'btnadd'},"
                + " {'node': 'settleentry#settleamount', 'tree': 'tv_fields'}, {'click': 'btnok'}]}");
        // The refusal is the last recorded action, so nothing is returned to the parent and the
        // dialog is not closed.
        assertEquals("showTipNotification: 取值字段来自多个分录（billentry、settleentry），一个凭证分录只能取同一单据分录的字段。",
                r.actions.get(r.actions.size() - 1));
        // The two picked fields are still joined with a plus in the translated expression even
        // though OK was refused.
        assertTrue(r.model.contains("ftranexpr={金额}+{结算金额}"), r.model);
    }
}
