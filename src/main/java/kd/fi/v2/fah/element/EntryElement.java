/*
 * An entry whose fields a form adds at run time: it registers their properties on the entry
 * type, supplies the grid control, declares the fields as custom controls of the view, and sends
 * the fields to the client as the grid's columns.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class EntryElement extends Element {
    private static final long serialVersionUID = 1L;
    private List<Element> items = new ArrayList<>();
    private boolean splitPage = true;

    public EntryElement(String name) {
        super(name, name, null, false);
    }

    public List<Element> getItems() {
        return items;
    }

    public void setItems(List<Element> items) {
        this.items = items;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** Adds the items' properties to the entry type (once each). */
    public void registerEntryProp(EntryType entryType) {
        for (Element item : items) {
            if (item instanceof FieldElement && entryType.getProperty(item.getName()) == null) {
                entryType.addProperty(((FieldElement) item).createProperty());
            }
        }
    }

    @Override
    public Control getControl(IFormView view) {
        return new EntryGrid();
    }

    /** Declares the fields as custom controls of the view, whose plugins then supply their controls. */
    public void regCustomControlMetas(IFormView view) {
        List<String> keys = new ArrayList<>();
        for (Element item : items) {
            keys.add(item.getName());
        }
        view.addCustomControls(keys.toArray(new String[0]));
    }

    /**
     * Declares the fields and sends the grid's columns (key, caption, visibility, an operation
     * column's links and a locked drop-down's editable flag) to the client.
     */
    public void build(IFormView view) {
        regCustomControlMetas(view);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("splitPage", splitPage);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Element item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("key", item.getName());
            column.put("caption", item.getCaption());
            column.put("visible", item.isVisible());
            if (item instanceof OperationColumnElement) {
                column.put("operationItems", ((OperationColumnElement) item).getOperationColItems());
            }
            if (item instanceof ComboElement && !((ComboElement) item).isEditable()) {
                column.put("editable", false);
            }
            columns.add(column);
        }
        meta.put("items", columns);
        view.updateControlMetadata(getName(), meta);
    }
}
