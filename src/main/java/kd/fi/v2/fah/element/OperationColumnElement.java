/*
 * An operation column added at run time: each row shows the same links, and a click on one runs
 * its operation. It holds no value, so it adds no property; its entry sends the links to the client
 * with the column.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class OperationColumnElement extends Element {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, String>> items = new ArrayList<>();

    public OperationColumnElement(String name, String caption, String belongEntry) {
        super(name, caption, belongEntry, false);
    }

    /** Adds a link with its id, caption and the key of the operation it runs. */
    public void addOperationColItem(String id, String caption, String operationKey) {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("caption", caption);
        item.put("operationKey", operationKey);
        items.add(item);
    }

    /** The links, in the order they were added. */
    public List<Map<String, String>> getOperationColItems() {
        return items;
    }

    @Override
    public Control getControl(IFormView view) {
        return new Control();
    }
}
