/* Stand-in for the host platform: the grid control of a list; it answers with the list view's selection. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((IListView) getView()).getCurrentListAllRowCollection();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    /** Shows a value in a cell of the current page's rows. */
    public void setCellFieldValue(String fieldKey, int row, Object value) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setCellFieldValue", fieldKey + " row " + row + ": " + value);
        }
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
