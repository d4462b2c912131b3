/*
 * An operation column added at run time: each row shows the same links, and a click on one runs
 * its operation. It holds no value, so it adds no property.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class OperationColumnElement extends Element {
    private static final long serialVersionUID = 1L;
    private final List<String[]> items = new ArrayList<>();

    public OperationColumnElement(String name, String caption, String belongEntry) {
        super(name, caption, belongEntry, false);
    }

    /** Adds a link with its id, caption and the key of the operation it runs. */
    public void addOperationColItem(String id, String caption, String operationKey) {
        items.add(new String[]{id, caption, operationKey});
    }

    @Override
    public Control getControl(IFormView view) {
        return new Control();
    }
}
