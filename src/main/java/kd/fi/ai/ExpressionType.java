/*
 * Kinds of voucher template expressions: a condition, a value formula, or a text.
 */
package kd.fi.ai;

public enum ExpressionType {
    Condition,
    Formula,
    Text
}
