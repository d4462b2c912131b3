/*
 * Kinds of voucher template expressions: a condition, a value formula, a text, and dynamic text
 * in which {field} placeholders are filled in.
 */
package kd.fi.ai;

public enum ExpressionType {
    Condition,
    Formula,
    Text,
    DynamicText
}
