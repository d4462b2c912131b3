/* Stand-in for the host platform: the root container of a form's layout; it holds the form's controls. */
package kd.bos.form.container;

public class FormRoot extends Container {
}
