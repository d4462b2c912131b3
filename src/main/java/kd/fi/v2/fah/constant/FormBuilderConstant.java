/*
 * Ids under which the accounting event library places the forms it builds: the finance cloud and
 * the event library application.
 */
package kd.fi.v2.fah.constant;

public class FormBuilderConstant {
    /** The finance cloud. */
    public static final String CLOUD_FI_ID = "FI";
    /** The accounting event library application, owner of the event bills it builds. */
    public static final String BIZ_APP_ID = "fah_evtlib";
}
