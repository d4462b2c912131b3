/*
 * An operation column: each row shows the same links, and a click on one runs its operation.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public class OperationColumnElement extends Element {
    private static final long serialVersionUID = 1L;
    private final List<String[]> items = new ArrayList<>();

    public OperationColumnElement(String name, String caption, String belongEntry) {
        super(name, caption, belongEntry);
    }

    /** Adds a link with its id, caption and the key of the operation it runs. */
    public void addOperationColItem(String id, String caption, String operationKey) {
        items.add(new String[]{id, caption, operationKey});
    }

    @Override
    protected String getType() {
        StringBuilder sb = new StringBuilder("operations(");
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(items.get(i)[1]).append('=').append(items.get(i)[2]);
        }
        return sb.append(')').toString();
    }

    @Override
    protected DynamicProperty createProperty() {
        return null;
    }

    @Override
    protected Control createControl() {
        return new Control();
    }
}
