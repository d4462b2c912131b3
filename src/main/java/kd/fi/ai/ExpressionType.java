/*
 * The kinds of expression a voucher template holds: a calculation formula, a condition that
 * evaluates to true or false, and dynamic text in which {field} placeholders are filled in.
 */
package kd.fi.ai;

public enum ExpressionType {
    Formula,
    Condition,
    DynamicText
}
