/*
 * How the generation condition of an event line is set: by a condition setting, by a
 * business-finance mapping giving "Y" or "N", by an expression, or not at all (hidden).
 */
package kd.fi.v2.fah.constant.enums.event;

public enum FahEventLineConditionTypeEnum {
    FAH_CONDITION_SETTING,
    FAH_MAPPING,
    FAH_EXP,
    UN_VISIBLE
}
