/*
 * Stand-in for the host platform: the formula engine's reader. A formula is operands (numbers,
 * quoted texts, variables such as "amount" or "customer.name", "{placeholders}" and function
 * calls) joined by operators (+ - * / % == != <> = < > <= >= and or && ||, not !) with
 * parentheses. extractVariables checks the syntax and lists the variables in order of first use.
 */
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final List<String> OPERATORS = Arrays.asList("==", "!=", "<>", "<=", ">=", "&&", "||",
            "+", "-", "*", "/", "%", "=", "<", ">");
    private static final List<String> CONSTANTS = Arrays.asList("true", "false", "null");

    private final List<String[]> tokens = new ArrayList<>();
    private final Set<String> variables = new LinkedHashSet<>();
    private int at;

    private FormulaEngine(String expression) {
        tokenize(expression);
    }

    public static String[] extractVariables(String expression) {
        FormulaEngine reader = new FormulaEngine(expression == null ? "" : expression);
        if (!reader.tokens.isEmpty()) {
            reader.expression();
            if (reader.at < reader.tokens.size()) {
                throw new FormulaException("unexpected \"" + reader.tokens.get(reader.at)[1] + "\"");
            }
        }
        return reader.variables.toArray(new String[0]);
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new FormulaException("unclosed text from position " + i);
                }
                tokens.add(new String[]{"value", s.substring(i, end + 1)});
                i = end + 1;
            } else if (c == '{') {
                int end = s.indexOf('}', i);
                if (end < 0) {
                    throw new FormulaException("unclosed \"{\" at position " + i);
                }
                tokens.add(new String[]{"name", s.substring(i + 1, end).trim()});
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new String[]{"value", s.substring(i, j)});
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.@$".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                String word = s.substring(i, j);
                String lower = word.toLowerCase();
                tokens.add(new String[]{"and".equals(lower) || "or".equals(lower) ? "op" : "not".equals(lower) ? "not" : "name", word});
                i = j;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(new String[]{String.valueOf(c), String.valueOf(c)});
                i++;
            } else if (c == '!' && (i + 1 >= s.length() || s.charAt(i + 1) != '=')) {
                tokens.add(new String[]{"not", "!"});
                i++;
            } else {
                String op = null;
                for (String o : OPERATORS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw new FormulaException("unknown character \"" + c + "\" at position " + i);
                }
                tokens.add(new String[]{"op", op});
                i += op.length();
            }
        }
    }

    private String[] next() {
        if (at >= tokens.size()) {
            throw new FormulaException("the formula ends too early");
        }
        return tokens.get(at++);
    }

    private boolean peek(String kind) {
        return at < tokens.size() && tokens.get(at)[0].equals(kind);
    }

    private void expression() {
        operand();
        while (peek("op")) {
            at++;
            operand();
        }
    }

    private void operand() {
        String[] t = next();
        if ("not".equals(t[0]) || ("op".equals(t[0]) && ("-".equals(t[1]) || "+".equals(t[1])))) {
            operand();
        } else if ("(".equals(t[0])) {
            expression();
            if (!peek(")")) {
                throw new FormulaException("missing \")\"");
            }
            at++;
        } else if ("name".equals(t[0])) {
            if (peek("(")) {
                at++;
                if (!peek(")")) {
                    expression();
                    while (peek(",")) {
                        at++;
                        expression();
                    }
                }
                if (!peek(")")) {
                    throw new FormulaException("missing \")\" after the arguments of " + t[1]);
                }
                at++;
            } else if (!CONSTANTS.contains(t[1].toLowerCase())) {
                variables.add(t[1]);
            }
        } else if (!"value".equals(t[0])) {
            throw new FormulaException("unexpected \"" + t[1] + "\"");
        }
    }
}
