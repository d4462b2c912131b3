/* Stand-in for the host platform: the F7 editor of a multi-select base data field. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
