/*
 * Opens the fah_vla_calformula form for structure 21 with fdebit as the starting expression and
 * replays edits against its field and function trees. The first test checks both trees, inserts
 * operators, a field and a function at the cursor, and confirms. The second checks that an
 * unbalanced expression is reported and that searches move focus to matching nodes.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahVlaCalFormulaPluginTest {
    private static Runner.Result open(String steps) {
        // realexpression is JSON with expression and description keys, the same keys the form
        // returns to its parent on OK.
        return Runner.run("{" + VlaData.DATA_AND_SQL + ", 'open': {'form': 'fah_vla_calformula', 'params': {'strucid': 21,"
                + " 'realexpression': '{\"expression\":\"fdebit\",\"description\":{}}'}}, 'do': [" + steps + "]}");
    }

    @Test
    void buildsTheTreesAndInsertsOperatorsFieldsAndFunctionsAtTheCursor() {
        // The minus goes in with focus at offset 6, the end of fdebit, and the plus with the
        // cursor at 0. The group node adds nothing, so the result is ' + fdebit - fcreditABS'.
        Runner.Result r = open("{'click': 'btnsub', 'state': {'focus': {'expression': 6}}}, {'node': 'fcredit', 'tree': 'tvfields'},"
                + "{'click': 'btnadd', 'state': {'expression': 0}}, {'node': 'func.ABS', 'tree': 'tvfunctions'}, {'node': 'grup.Math', 'tree': 'tvfunctions'},"
                + "{'click': 'btnok'}");
        assertTrue(r.actions.get(0).startsWith("addNode: tvfields: fah_vla_struc_vlacalc(应收结构)[fcustomer(客户)[fcustomer.number(客户.number),"
                + " fcustomer.name(客户.name)], fproject(项目)"), r.actions.get(0));
        assertEquals("addNode: tvfunctions: root(函数)[grup.Common(常用)[func.IIF(条件取值), func.ISNULL(为空取默认)],"
                + " grup.Math(数学函数)[func.ABS(绝对值), func.ROUND(四舍五入)]]", r.actions.get(1));
        // Only fdebit is translated in the description, so the returned text differs from the raw
        // expression in that field alone.
        assertEquals("returnDataToParent: {\"description\":{\"zh_CN\":\" + 借方金额 - fcreditABS\"},\"exprTran\":\" + 借方金额 - fcreditABS\","
                + "\"expression\":\" + fdebit - fcreditABS\"}", r.actions.get(r.actions.size() - 2));
    }

    @Test
    void aBrokenExpressionIsReportedInTheDescriptionAndSearchesFocusTheNextMatch() {
        Runner.Result r = open("{'set': 'expression', 'value': 'ABS(fdebit'}, {'search': 'funcsearchap', 'text': 'round'},"
                + "{'search': 'fieldsearchap', 'text': '.name'}, {'search': 'fieldsearchap', 'text': '.name'}");
        assertTrue(r.model.contains("description=括号不匹配：ABS(fdebit"), r.model);
        assertTrue(r.actions.contains("focusNode: tvfunctions: func.ROUND"), r.actions.toString());
        // Running the same field search twice moves focus to the next match, giving two focus
        // actions, one per .name node.
        assertEquals(2, r.actions("focusNode: tvfields: f").size(), r.actions.toString());
        assertTrue(r.actions.contains("focusNode: tvfields: fcustomer.name") && r.actions.contains("focusNode: tvfields: fproject.name"),
                r.actions.toString());
    }
}
