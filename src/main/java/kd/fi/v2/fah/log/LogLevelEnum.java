/*
 * The level of one line of a background task log.
 */
package kd.fi.v2.fah.log;

public enum LogLevelEnum {
    Info,
    Warn,
    Error
}
