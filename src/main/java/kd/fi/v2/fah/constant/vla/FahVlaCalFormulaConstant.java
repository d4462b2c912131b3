/*
 * The ledger formula editor's buttons and functions: each operator, relation and logic button key
 * with the text it inserts, which of them are arithmetic (inserted with spaces around), the
 * function groups the ledger's calculation engine supports, and the suffix that marks the entity
 * type built for the editor.
 */
package kd.fi.v2.fah.constant.vla;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FahVlaCalFormulaConstant {
    public static final String mateKey = "_vlacalc";
    /** Function groups whose functions the calculation engine evaluates. */
    public static final List<String> FUNCTION_WHITEGROUP_LIST = Collections.unmodifiableList(Arrays.asList("Common", "Math"));

    private static final Map<String, String> BTN_VALUES = new LinkedHashMap<>();
    private static final List<String> ARITHMETIC_BTNS = Arrays.asList("btnadd", "btnsub", "btnmul", "btndiv");

    static {
        BTN_VALUES.put("btnadd", "+");
        BTN_VALUES.put("btnsub", "-");
        BTN_VALUES.put("btnmul", "*");
        BTN_VALUES.put("btndiv", "/");
        BTN_VALUES.put("btnleft", "(");
        BTN_VALUES.put("btnright", ")");
        BTN_VALUES.put("btnequal", "=");
        BTN_VALUES.put("btnnotequal", "!=");
        BTN_VALUES.put("btngt", ">");
        BTN_VALUES.put("btnlt", "<");
        BTN_VALUES.put("btnge", ">=");
        BTN_VALUES.put("btnle", "<=");
        BTN_VALUES.put("btnand", " and ");
        BTN_VALUES.put("btnor", " or ");
    }

    private FahVlaCalFormulaConstant() {
    }

    public static String[] getAllFormulaBtnKeys() {
        return BTN_VALUES.keySet().toArray(new String[0]);
    }

    public static boolean containsBtn(String key) {
        return BTN_VALUES.containsKey(key);
    }

    /** The text a button inserts, or null for a key that is no formula button. */
    public static String getVlaCalFormulaBtnVal(String key) {
        return BTN_VALUES.get(key);
    }

    public static boolean isArithmeticOpBtn(String key) {
        return ARITHMETIC_BTNS.contains(key);
    }
}
