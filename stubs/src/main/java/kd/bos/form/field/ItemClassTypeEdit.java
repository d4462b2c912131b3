/* Stand-in for the host platform: the editor of an item-class type field (a combo of base data types). */
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
