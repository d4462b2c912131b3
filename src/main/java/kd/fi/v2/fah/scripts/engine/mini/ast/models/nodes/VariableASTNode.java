/*
 * A variable of a mini-script: a field name whose value comes from the row being calculated.
 */
package kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes;

import java.util.Locale;
import java.util.Map;

public class VariableASTNode extends ASTNode {
    private final String name;

    public VariableASTNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object evaluate(Map<String, Object> variables) {
        return variables.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }
}
