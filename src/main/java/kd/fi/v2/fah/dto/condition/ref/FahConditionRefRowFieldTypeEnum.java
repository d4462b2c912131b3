/*
 * Where in an accounting rule a field that uses a condition sits: on an event line, on the account
 * header of an account purpose, or on an account line.
 */
package kd.fi.v2.fah.dto.condition.ref;

public enum FahConditionRefRowFieldTypeEnum {
    evtLine, acctHead, acctLine
}
