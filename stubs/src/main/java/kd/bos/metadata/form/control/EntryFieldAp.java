/*
 * Stand-in for the host platform: the designer's description of a grid column: its key, header,
 * look and field. createColumns gives the column as the client draws it; buildRuntimeControl the
 * editor the server uses for it.
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class EntryFieldAp {
    private String key;
    private LocaleString name;
    private String fieldTextAlign;
    private String textAlign;
    private String alignSelf;
    private LocaleString width;
    private String lock;
    private boolean quickAddNew;
    private BasedataField field;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public BasedataField getField() {
        return field;
    }

    public void setField(BasedataField field) {
        this.field = field;
    }

    /** The column as the client draws it. */
    public List<Map<String, Object>> createColumns() {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("dataIndex", key);
        col.put("header", name);
        col.put("type", field instanceof AssistantField ? "assistant" : "basedata");
        if (field != null) {
            col.put("entity", field.getBaseEntityId());
            col.put("displayProp", field.getDisplayProp());
        }
        col.put("width", width == null ? null : width.getLocaleValue());
        col.put("textAlign", textAlign);
        col.put("fieldTextAlign", fieldTextAlign);
        col.put("alignSelf", alignSelf);
        col.put("lock", lock);
        col.put("quickAddNew", quickAddNew);
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(col);
        return cols;
    }

    /** The server's editor of the column. */
    public Control buildRuntimeControl() {
        BasedataEdit edit = field instanceof AssistantField ? new AssistantEdit() : new BasedataEdit();
        edit.setKey(key);
        return edit;
    }
}
