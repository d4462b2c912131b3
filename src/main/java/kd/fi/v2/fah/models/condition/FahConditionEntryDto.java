/*
 * One branch row of a condition setting: its node and order, the condition (operator, compared
 * field or constant value), the row type ("0" a condition, "1" the else branch), and the outcome:
 * the next node to evaluate, or the event rule group to dispatch to (-1: create no event).
 */
package kd.fi.v2.fah.models.condition;

import kd.bos.algo.Row;

public class FahConditionEntryDto {
    private Integer seq;
    private String node;
    private String nextNode;
    private String operator;
    private String entryType;
    private Long valueSetting;
    private String field;
    private String value;
    private String oprValueType;

    /** The branch held by a row that names its columns after the fields. */
    public static FahConditionEntryDto fromRow(Row row) {
        FahConditionEntryDto dto = new FahConditionEntryDto();
        dto.seq = row.getInteger("seq");
        dto.node = row.getString("node");
        dto.nextNode = row.getString("nextnode");
        dto.operator = row.getString("operator");
        dto.entryType = row.getString("entrytype");
        dto.valueSetting = row.getLong("valuesetting");
        dto.field = row.getString("field");
        dto.value = row.getString("value");
        dto.oprValueType = row.getString("oprvaluetype");
        return dto;
    }

    public Integer getSeq() {
        return seq;
    }

    public String getNode() {
        return node;
    }

    public String getNextNode() {
        return nextNode;
    }

    public String getOperator() {
        return operator;
    }

    public String getEntryType() {
        return entryType;
    }

    public Long getValueSetting() {
        return valueSetting;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public String getOprValueType() {
        return oprValueType;
    }
}
