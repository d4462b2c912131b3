/* Stand-in for the host platform: an operation of a form (save, delete, ...), invoked by key. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
