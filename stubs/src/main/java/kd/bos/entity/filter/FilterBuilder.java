/*
 * Stand-in for the host platform: turns the rows of a filter grid into a script over the entity's
 * field keys and into a description with the fields' display names, e.g. "amount > 100" and
 * "Amount > 100".
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** The script and the description of the condition. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        String logic = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (logic != null) {
                script.append(' ').append(logic.toLowerCase()).append(' ');
                desc.append(' ').append(logic.toLowerCase()).append(' ');
            }
            String value = row.getValue() == null ? "" : row.getValue();
            boolean number = value.matches("-?\\d+(\\.\\d+)?");
            String operand = number ? value : "'" + value + "'";
            script.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ').append(operand);
            IDataEntityProperty p = entityType == null ? null : entityType.findProperty(row.getFieldName());
            String caption = p == null ? row.getFieldName() : p.getDisplayName().toString();
            desc.append(caption).append(' ').append(row.getCompareType()).append(' ').append(operand);
            logic = row.getLogic() == null ? "AND" : row.getLogic();
        }
        return new String[]{script.toString(), desc.toString()};
    }
}
