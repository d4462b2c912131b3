/*
 * Groups a list of FieldValue entries under one conditionLabel. The no-argument constructor leaves
 * both fields null until the setters run. The list is stored as the reference given, so later
 * changes made through the caller's reference also show here.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

import java.util.List;

public class ValueSetting {

    private String conditionLabel;
    private List<FieldValue> fieldValues;

    public ValueSetting() {
    }

    public ValueSetting(String conditionLabel, List<FieldValue> data) {
        this.conditionLabel = conditionLabel;
        this.fieldValues = data;
    }

    public static ValueSetting of(String conditionLabel, List<FieldValue> data) {
        return new ValueSetting(conditionLabel, data);
    }

    public String getConditionLabel() {
        return conditionLabel;
    }

    public void setConditionLabel(String conditionLabel) {
        this.conditionLabel = conditionLabel;
    }

    public List<FieldValue> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<FieldValue> fieldValues) {
        this.fieldValues = fieldValues;
    }
}
