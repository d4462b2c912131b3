/*
 * Tests the condition editor: the filter grid columns and rows from the example script, the
 * translated expression and filter rows returned to the parent, and an expression with a syntax
 * error that is shown and not returned.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class AiConditionEditTest {
    @Test
    void filterRowsAndExpressionAreCheckedTranslatedAndReturned() throws IOException {
        Runner.Result r = AccountMapTypeListTest.runExample("condition-edit.json");
        // The filter columns list the bill's fields, starting with billno.
        assertTrue(r.actions.get(0).startsWith("setFilterColumns: ffiltergrid: [billno, bizdate, org, customer"));
        assertEquals("setValue: ffiltergrid: [{\"compareType\":\">\",\"fieldName\":\"qty\",\"logic\":\"AND\",\"value\":\"10\"}]",
                r.actions.get(1));
        String returned = r.actions("returnDataToParent: ").get(0).substring("returnDataToParent: ".length());
        // dataStr is itself a JSON string, so it is parsed a second time.
        JSONObject condition = JSON.parseObject(JSON.parseObject(returned).getString("dataStr"));
        // The translation writes field captions in place of keys, such as 数量 for qty.
        assertEquals("数量 > 10 and 客户 = 21且总金额 > 0 and 金额 > 100", condition.getString("exprTran"));
        assertEquals(2, condition.getJSONObject("filterCondition").getJSONArray("filterRow").size());
    }

    @Test
    void aSyntaxErrorIsShownAndNothingReturned() {
        // The form opens with an empty formula, switches to the expression tab, enters an unclosed
        // bracket and confirms.
        Runner.Result r = Runner.run("{'open': {'form': 'ai_condition', 'params': {'build': 'im_saloutbill', 'entitynumber':"
                + " 'im_saloutbill', 'formula': ''}}, 'do': [{'tab': 'tabap_condition', 'page': 'tabpageap_expression'},"
                + " {'set': 'fexpression', 'value': 'amount > (1'}, {'click': 'btnok'}]}");
        // The notification quotes the parser's own message.
        assertEquals("showErrorNotification: 表达式语法错误：“missing \")\"”。", r.actions.get(r.actions.size() - 1));
        assertTrue(r.actions("returnDataToParent").isEmpty());
        // The translated expression is still written to ftranexpr, with a bracket mismatch note in
        // front.
        assertTrue(r.model.contains("ftranexpr=括号不匹配：amount > (1"), r.model);
    }
}
