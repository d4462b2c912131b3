/*
 * The role of a field of a mapping's flex structure: a source value the mapping looks up
 * (input) or the value it yields (output).
 */
package kd.fi.v2.fah.constant.enums;

public enum MappingValueType {
    INPUT,
    OUTPUT
}
