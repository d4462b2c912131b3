/*
 * Mutable triple of targetField, assgrp and value strings, grouped into lists by ValueSetting.
 * Both of and the constructor take the three in that order. Because all three are strings, swapped
 * arguments still compile, and none of them is checked for null.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

public class FieldValue {

    private String targetField;
    private String assgrp;
    private String value;

    public FieldValue(String targetField, String assgrp, String value) {
        this.targetField = targetField;
        this.assgrp = assgrp;
        this.value = value;
    }

    public static FieldValue of(String targetField, String assgrp, String value) {
        return new FieldValue(targetField, assgrp, value);
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(String assgrp) {
        this.assgrp = assgrp;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
