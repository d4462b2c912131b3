/*
 * Helpers about the data models the accounting hub reads.
 */
package kd.fi.v2.fah.utils;

public class DataModelUtils {

    /** Whether the bill type is an event entity of the hub (its number starts with "fah_e_"). */
    public static boolean isEventBill(String billType) {
        return billType != null && billType.startsWith("fah_e_");
    }
}
