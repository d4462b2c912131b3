/*
 * A literal of a mini-script: a number or a quoted text.
 */
package kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes;

import java.util.Map;

public class ConstantASTNode extends ASTNode {
    private final Object value;

    public ConstantASTNode(Object value) {
        this.value = value;
    }

    @Override
    public Object evaluate(Map<String, Object> variables) {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
