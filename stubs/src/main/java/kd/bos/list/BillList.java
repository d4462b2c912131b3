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

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
