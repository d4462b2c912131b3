/* Constants of the dynamic form builder. */
package kd.fi.v2.fah.constant;

public class FormBuilderConstant {
    /** Application that forms built for external data models belong to. */
    public static final String BIZ_APP_ID = "fah";
}
