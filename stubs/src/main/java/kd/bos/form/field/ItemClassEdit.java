/* Stand-in for the host platform: the F7 editor of an item-class field, whose base data type another field names. */
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
