/*
 * Where a condition setting is referenced in a rule: an event line, an accounting rule header
 * (per accounting purpose) or an accounting line.
 */
package kd.fi.v2.fah.dto.condition.ref;

public enum FahConditionRefRowFieldTypeEnum {
    evtLine,
    acctHead,
    acctLine
}
