/*
 * A node of a compiled mini-script: it has child nodes and evaluates to a value given the
 * variables of a row (numbers as BigDecimal, comparisons as Boolean).
 */
package kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ASTNode {
    public List<ASTNode> getChildren() {
        return Collections.emptyList();
    }

    /** The node's value; variables are looked up by lower-case name. */
    public abstract Object evaluate(Map<String, Object> variables);
}
