/*
 * A grid that a form builds at run time from its column elements. registerEntryProp adds the
 * columns' properties to the entry's type, regCustomControlMetas declares the columns as custom
 * controls of the view so it asks the form for them, and build also sends the grid's column
 * layout to the client. getControl gives the grid control.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class EntryElement extends Element {
    private static final long serialVersionUID = 1L;
    private List<Element> items = new ArrayList<>();
    private boolean splitPage;

    public EntryElement(String belongEntry) {
        super(belongEntry, belongEntry, belongEntry);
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

    /** Adds the properties of the columns to the entry's type. */
    public void registerEntryProp(EntryType entryType) {
        for (Element item : items) {
            item.registerProperty(entryType);
        }
    }

    /** Declares the columns as custom controls of the view. */
    public void regCustomControlMetas(IFormView view) {
        List<String> keys = new ArrayList<>();
        for (Element item : items) {
            keys.add(item.getName());
        }
        view.addCustomControls(keys.toArray(new String[0]));
    }

    /** Declares the columns and sends the grid's layout to the client. */
    public void build(IFormView view) {
        regCustomControlMetas(view);
        List<String> columns = new ArrayList<>();
        for (Element item : items) {
            columns.add(item.describe());
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("columns", columns);
        meta.put("splitpage", splitPage);
        view.updateControlMetadata(getName(), meta);
    }

    @Override
    protected String getType() {
        return "entry";
    }

    @Override
    protected DynamicProperty createProperty() {
        return null;
    }

    @Override
    protected Control createControl() {
        return new EntryGrid();
    }
}
