/*
 * Compiles the accounting hub's scripts. The mini-script engine (Fah_Script) parses one
 * expression of numbers, 'texts', field names (a dotted path counts as one name), brackets,
 * + - * /, comparisons, and/or, and function calls, into a tree that can be walked and evaluated.
 */
package kd.fi.v2.fah.scripts.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.script.ScriptException;

import kd.fi.v2.fah.scripts.engine.mini.ast.models.FahMiniScriptCompiledASTTree;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes.ASTNode;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes.ConstantASTNode;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes.OperatorASTNode;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes.VariableASTNode;

public class FahScriptHelper {
    public enum ScriptEngineType {
        Fah_Script
    }

    /**
     * A name followed by "(" must be one of these once upper-cased, so abs(x) and Abs(x) both
     * compile.
     */
    private static final List<String> FUNCTIONS = Arrays.asList("ABS", "ROUND", "MAX", "MIN", "IF", "IIF", "ISNULL");
    /**
     * Two-character operators are checked before single characters, so ">=" stays one token
     * instead of ">" and "=".
     */
    private static final List<String> TWO_CHAR_OPS = Arrays.asList(">=", "<=", "!=", "<>", "==");
    /**
     * "==" is accepted here and stored as "=", so both spellings build the same node.
     */
    private static final List<String> COMPARISONS = Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<=");

    private FahScriptHelper() {
    }

    /** The compiled script, or null for a blank one. */
    public static Object compileScript(ScriptEngineType type, String script) throws ScriptException {
        if (script == null || script.trim().isEmpty()) {
            return null;
        }
        // Tokenizing happens in the constructor, so a bad character or an unclosed text fails
        // before any parsing starts.
        Parser p = new Parser(script);
        ASTNode root = p.or();
        // Parsing starts at the lowest precedence, and any tokens left over are an error: "a b"
        // stops after a and reports 'b'.
        if (p.pos < p.tokens.size()) {
            throw new ScriptException("unexpected '" + p.tokens.get(p.pos) + "' in: " + script);
        }
        return new FahMiniScriptCompiledASTTree(script, root);
    }

    /** A recursive-descent parser over the script's tokens. */
    private static final class Parser {
        private final String script;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String script) throws ScriptException {
            this.script = script;
            int i = 0;
            while (i < script.length()) {
                char c = script.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (Character.isDigit(c) || c == '.') {
                    while (j < script.length() && (Character.isDigit(script.charAt(j)) || script.charAt(j) == '.')) {
                        j++;
                    }
                } else if (Character.isLetter(c) || c == '_') {
                    // A name may contain letters, digits, _ and dots, so "bill.amount" is a single
                    // variable token.
                    while (j < script.length() && (Character.isLetterOrDigit(script.charAt(j)) || "_.".indexOf(script.charAt(j)) >= 0)) {
                        j++;
                    }
                } else if (c == '\'' || c == '"') {
                    // Text runs to the next quote of the same kind, with no escapes, and the token
                    // keeps its quotes. A missing closing quote makes indexOf return -1, which
                    // gives j == 0.
                    j = script.indexOf(c, i + 1) + 1;
                    if (j == 0) {
                        throw new ScriptException("unclosed text in: " + script);
                    }
                } else if (i + 1 < script.length() && TWO_CHAR_OPS.contains(script.substring(i, i + 2))) {
                    j = i + 2;
                } else if ("+-*/()<>=,".indexOf(c) < 0) {
                    throw new ScriptException("unexpected '" + c + "' in: " + script);
                }
                tokens.add(script.substring(i, j));
                i = j;
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        /**
         * Matching ignores case, so "AND", "and" and "And" all act as the keyword.
         */
        private boolean accept(String t) {
            if (t.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private ASTNode binary(String op, ASTNode left, ASTNode right) {
            return new OperatorASTNode(op, Arrays.asList(left, right));
        }

        /**
         * OR binds loosest and groups to the left: "a or b and c" parses as OR(a, AND(b, c)).
         */
        ASTNode or() throws ScriptException {
            ASTNode left = and();
            while (accept("or")) {
                left = binary("OR", left, and());
            }
            return left;
        }

        private ASTNode and() throws ScriptException {
            ASTNode left = compare();
            while (accept("and")) {
                left = binary("AND", left, compare());
            }
            return left;
        }

        /**
         * At most one comparison is parsed per level, so in "a < b < c" the second "<" is left
         * over and compileScript reports it as unexpected.
         */
        private ASTNode compare() throws ScriptException {
            ASTNode left = sum();
            String t = peek();
            if (t != null && COMPARISONS.contains(t)) {
                pos++;
                left = binary("==".equals(t) ? "=" : t, left, sum());
            }
            return left;
        }

        /**
         * Adding and subtracting group to the left: "5 - 2 - 1" is (5 - 2) - 1 = 2.
         */
        private ASTNode sum() throws ScriptException {
            ASTNode left = product();
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = tokens.get(pos++);
                left = binary(op, left, product());
            }
            return left;
        }

        private ASTNode product() throws ScriptException {
            ASTNode left = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = tokens.get(pos++);
                left = binary(op, left, unary());
            }
            return left;
        }

        /**
         * A leading minus wraps the next unary in neg and binds tighter than "*": "-a*b" is neg(a)
         * * b, and "--x" is neg(neg(x)). A leading plus is dropped.
         */
        private ASTNode unary() throws ScriptException {
            if (accept("-")) {
                return new OperatorASTNode("neg", Arrays.asList(unary()));
            }
            accept("+");
            return primary();
        }

        private ASTNode primary() throws ScriptException {
            String t = peek();
            if (t == null) {
                throw new ScriptException("unexpected end of: " + script);
            }
            // The token is consumed before its kind is checked, so every branch below starts just
            // after it.
            pos++;
            char c = t.charAt(0);
            // Brackets only group; they return the inner node and add no node of their own.
            if ("(".equals(t)) {
                ASTNode inner = or();
                if (!accept(")")) {
                    throw new ScriptException("expected ')' in: " + script);
                }
                return inner;
            }
            if (Character.isDigit(c) || c == '.') {
                try {
                    return new ConstantASTNode(new BigDecimal(t));
                } catch (NumberFormatException e) {
                    throw new ScriptException("bad number " + t + " in: " + script);
                }
            }
            if (c == '\'' || c == '"') {
                return new ConstantASTNode(t.substring(1, t.length() - 1));
            }
            // A token such as ")", "," or "*" where a value belongs ends up here.
            if (!Character.isLetter(c) && c != '_') {
                throw new ScriptException("unexpected '" + t + "' in: " + script);
            }
            // A name not followed by "(" is a variable; once "(" has been consumed, it must be a
            // function call.
            if (!accept("(")) {
                return new VariableASTNode(t);
            }
            String fn = t.toUpperCase(Locale.ROOT);
            if (!FUNCTIONS.contains(fn)) {
                throw new ScriptException("unknown function " + t + " in: " + script);
            }
            List<ASTNode> args = new ArrayList<>();
            // An empty call such as ABS() gets no arguments and then fails the argument count
            // below.
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                if (!accept(")")) {
                    throw new ScriptException("expected ')' in: " + script);
                }
            }
            // IF and IIF need 3 arguments; MAX, MIN and ISNULL need 2; ABS and ROUND need 1. Extra
            // arguments are not rejected here.
            int minArgs = "IF".equals(fn) || "IIF".equals(fn) ? 3
                    : "MAX".equals(fn) || "MIN".equals(fn) || "ISNULL".equals(fn) ? 2 : 1;
            if (args.size() < minArgs) {
                throw new ScriptException("too few arguments for " + t + " in: " + script);
            }
            return new OperatorASTNode(fn, args);
        }
    }
}
