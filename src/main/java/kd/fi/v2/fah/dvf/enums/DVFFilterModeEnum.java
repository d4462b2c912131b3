/*
 * How the field tree of a dynamic value field filters the fields it offers: not at all, or only
 * fields whose property class or data type matches what the value needs.
 */
package kd.fi.v2.fah.dvf.enums;

public enum DVFFilterModeEnum {
    /** Every field is offered. */
    No_Filter,
    /** Only fields of the required property classes or data type are offered. */
    Required_Type
}
