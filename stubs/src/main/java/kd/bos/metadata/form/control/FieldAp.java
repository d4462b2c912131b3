/* Stand-in for the host platform: the metadata of a field's editor on a form, bound to a field (its data). */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;
    private boolean autoTextWrap;
    private boolean autoWrap;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.getKey());
            map.put("type", field.getType());
        }
        if (autoTextWrap) {
            map.put("atw", true);
        }
        if (autoWrap) {
            map.put("aw", true);
        }
        return map;
    }

    /**
     * Always a TextEdit in this stub, whatever the field's type, unlike the host, where the field
     * decides the kind of editor.
     */
    @Override
    public Control buildRuntimeControl() {
        TextEdit edit = new TextEdit();
        edit.setKey(field != null ? field.getKey() : getKey());
        return edit;
    }
}
