/*
 * A compiled mini-script: the syntax tree of one expression. visit_nodes walks it depth first,
 * handing each node the filter accepts to the visitor until the visitor answers false; evaluate
 * computes the expression for one row's variables.
 */
package kd.fi.v2.fah.scripts.engine.mini.ast.models;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes.ASTNode;

public class FahMiniScriptCompiledASTTree {
    private final String script;
    private final ASTNode root;

    public FahMiniScriptCompiledASTTree(String script, ASTNode root) {
        this.script = script;
        this.root = root;
    }

    public String getScript() {
        return script;
    }

    public void visit_nodes(Predicate<ASTNode> filter, Predicate<ASTNode> visitor) {
        visit(root, filter, visitor);
    }

    private static boolean visit(ASTNode node, Predicate<ASTNode> filter, Predicate<ASTNode> visitor) {
        if (filter.test(node) && !visitor.test(node)) {
            return false;
        }
        for (ASTNode child : node.getChildren()) {
            if (!visit(child, filter, visitor)) {
                return false;
            }
        }
        return true;
    }

    /** The value for a row whose field values are given by name (any case). */
    public Object evaluate(Map<String, Object> row) {
        Map<String, Object> vars = new TreeMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            vars.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        return root.evaluate(vars);
    }
}
