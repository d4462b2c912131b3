/*
 * An operation of a mini-script over its child nodes: arithmetic (+ - * /, unary -), comparison
 * (= != <> > < >= <=), logic (and, or) and the functions ABS, ROUND, MAX, MIN, IF (or IIF) and
 * ISNULL (the second value when the first is empty). Arithmetic
 * treats an empty value as 0; dividing by 0 gives no value.
 */
package kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class OperatorASTNode extends ASTNode {
    private final String operator;
    private final List<ASTNode> children;

    public OperatorASTNode(String operator, List<ASTNode> children) {
        this.operator = operator;
        this.children = children;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public List<ASTNode> getChildren() {
        return children;
    }

    /**
     * The child is evaluated anew on every call, so an operator that reads the same argument twice
     * evaluates it twice.
     */
    private Object arg(int i, Map<String, Object> vars) {
        return children.get(i).evaluate(vars);
    }

    private BigDecimal num(int i, Map<String, Object> vars) {
        return toNumber(arg(i, vars));
    }

    /**
     * Null and blank text become 0, and Boolean becomes 1 or 0. Any other value is parsed from its
     * text, so text that is not a number throws NumberFormatException.
     */
    private static BigDecimal toNumber(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /**
     * A Boolean is used as it is; anything else is true when its number is non-zero, so "0" and
     * null are false.
     */
    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : toNumber(v).signum() != 0;
    }

    /**
     * Both sides are compared as numbers when they can be, and compareTo ignores scale, so 1.0 = 1
     * is true. If either side is not numeric, the texts are compared instead, with null as "":
     * 'abc' < 'abd' is true.
     */
    private int cmp(Map<String, Object> vars) {
        Object a = arg(0, vars);
        Object b = arg(1, vars);
        try {
            return toNumber(a).compareTo(toNumber(b));
        } catch (NumberFormatException e) {
            return (a == null ? "" : a.toString()).compareTo(b == null ? "" : b.toString());
        }
    }

    @Override
    public Object evaluate(Map<String, Object> vars) {
        switch (operator) {
            case "+":
                return num(0, vars).add(num(1, vars));
            case "-":
                return num(0, vars).subtract(num(1, vars));
            case "neg":
                return num(0, vars).negate();
            case "*":
                return num(0, vars).multiply(num(1, vars));
            case "/": {
                BigDecimal d = num(1, vars);
                // The divisor is evaluated first, and 0 gives null. The quotient is cut to 16
                // significant digits: 1/3 gives 0.3333333333333333.
                return d.signum() == 0 ? null : num(0, vars).divide(d, MathContext.DECIMAL64);
            }
            case "=":
                return cmp(vars) == 0;
            case "!=":
            case "<>":
                return cmp(vars) != 0;
            case ">":
                return cmp(vars) > 0;
            case "<":
                return cmp(vars) < 0;
            case ">=":
                return cmp(vars) >= 0;
            case "<=":
                return cmp(vars) <= 0;
            case "AND":
                // Java short-circuits here, so the second argument is not evaluated when the first
                // already decides the result.
                return truth(arg(0, vars)) && truth(arg(1, vars));
            case "OR":
                return truth(arg(0, vars)) || truth(arg(1, vars));
            case "ABS":
                return num(0, vars).abs();
            case "ROUND":
                // The scale defaults to 0 and halves round away from zero: ROUND(2.5) is 3,
                // ROUND(-2.5) is -3, and ROUND(1.234, 2) is 1.23.
                return num(0, vars).setScale(children.size() > 1 ? num(1, vars).intValue() : 0, RoundingMode.HALF_UP);
            case "MAX":
                // Only the first two arguments are used; any further ones are ignored.
                return num(0, vars).max(num(1, vars));
            case "MIN":
                return num(0, vars).min(num(1, vars));
            case "IF":
            case "IIF":
                // Only the chosen branch is evaluated, and its value is returned as it is, without
                // conversion to a number.
                return truth(arg(0, vars)) ? arg(1, vars) : arg(2, vars);
            case "ISNULL":
                // Only a null first value picks the second argument, so an empty text is returned
                // as it is.
                return arg(0, vars) == null ? arg(1, vars) : arg(0, vars);
            default:
                // Every operator name that FahScriptHelper's parser builds has a case above, so
                // this is reached only by nodes built some other way.
                throw new IllegalStateException("unknown operator " + operator);
        }
    }

    @Override
    public String toString() {
        return operator + children;
    }
}
