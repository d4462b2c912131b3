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

    /** The focused row of the list, as a selected row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = getFocusRowPkId();
        for (ListSelectedRow row : getCurrentListAllRowCollection()) {
            if (String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return new ListSelectedRow(pk);
    }

    public void setFilterParameter(ListFilterParameter parameter) {
        ((kd.bos.mvc.list.ListView) getView()).setFilterParameter(parameter);
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
