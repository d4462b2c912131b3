/*
 * Stand-in for the host platform: the grid control of a list. On a list page it answers with the
 * list view's selection. Placed on a form, it lists the entity named for it in the form's metadata
 * ("controls": {key: {"kind": "billlist", "entity": ...}}) under its filters, and keeps its own
 * selection and current row; a user's click on a row toggles the row's selection and fires
 * listRowClick.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    private String billFormId;
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private List<Object> rows;
    private ListSelectedRow current;

    private boolean onListPage() {
        return getView() instanceof IListView;
    }

    /** The listed entity: on a list page the page's, else the one named for the control. */
    public String getBillFormId() {
        return billFormId == null && onListPage() ? ((IListView) getView()).getBillFormId() : billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        addListener(rowClickListeners, listener);
    }

    /** The primary keys of the listed rows, queried once the form's filters are in place. */
    private List<Object> rows() {
        if (rows == null) {
            rows = QueryServiceHelper.queryPrimaryKeys(billFormId,
                    clientQueryFilterParameter.getQFilters().toArray(new QFilter[0]), "id", -1);
        }
        return rows;
    }

    private ListSelectedRow row(int rowKey) {
        ListSelectedRow row = new ListSelectedRow(rows().get(rowKey));
        row.setRowKey(rowKey);
        return row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (onListPage()) {
            return ((IListView) getView()).getSelectedRows();
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int rowKey : selected) {
            result.add(row(rowKey));
        }
        return result;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        if (onListPage()) {
            return ((IListView) getView()).getCurrentListAllRowCollection();
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int i = 0; i < rows().size(); i++) {
            result.add(row(i));
        }
        return result;
    }

    public Object getFocusRowPkId() {
        if (onListPage()) {
            return ((IListView) getView()).getFocusRowPkId();
        }
        return current == null ? null : current.getPrimaryKeyValue();
    }

    /** Selects exactly the rows with these row keys. */
    public void selectRows(int[] rowKeys) {
        selected.clear();
        for (int rowKey : rowKeys) {
            selected.add(rowKey);
        }
        if (getView() instanceof FormView) {
            ((FormView) getView()).record("selectRows", getKey() + ": " + Arrays.toString(rowKeys));
        }
    }

    /** A user's click on a row: its selection is toggled, it becomes the current row, then listRowClick fires. */
    public void rowClick(int rowKey) {
        if (!selected.remove(Integer.valueOf(rowKey))) {
            selected.add(rowKey);
        }
        current = row(rowKey);
        ListRowClickEvent evt = new ListRowClickEvent(this, current);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(evt);
        }
    }

    /** The focused row of the list, as a selected row; on a form, the row clicked last. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (!onListPage()) {
            return current;
        }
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

    /** Shows a value in a cell of the current page's rows. */
    public void setCellFieldValue(String fieldKey, int row, Object value) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setCellFieldValue", fieldKey + " row " + row + ": " + value);
        }
    }

    public void refresh() {
        if (onListPage()) {
            ((IListView) getView()).refresh();
        } else {
            rows = null;
        }
    }
}
