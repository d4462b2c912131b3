/* Stand-in for the host platform: the grid control of a list; it answers with the list view's selection. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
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

    /** The focused row (the one last clicked), or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object focus = getFocusRowPkId();
        for (ListSelectedRow row : getCurrentListAllRowCollection()) {
            if (String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(focus))) {
                return row;
            }
        }
        return null;
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
