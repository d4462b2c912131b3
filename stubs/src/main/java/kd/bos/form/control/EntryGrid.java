/* Stand-in for the host platform: the grid of an entry; it keeps its selected rows and row click and hyperlink listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageRow;
    protected List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }
    private final java.util.Map<String, Object> columnProperties = new java.util.LinkedHashMap<>();

    /** Sets a display property (fixed, tips, header caption ...) of one column of the grid. */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    private final List<Control> items = new ArrayList<>();

    /** The grid's column editors, which a plugin may replace at runtime. */
    public List<Control> getItems() {
        return items;
    }

    @Override
    public void addRowClickListener(RowClickEventListener listener) {
        addListener(rowClickListeners, listener);
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        addListener(cellClickListeners, listener);
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        addListener(bindListeners, listener);
    }

    /** Whether the grid pages its rows itself; the stand-in's grids show all rows. */
    public boolean isSplitPage() {
        return pageRow > 0;
    }

    /** The values a row sends to the client: its fields in property order (base data as ids). */
    public List<Object> getRowBindValue(kd.bos.form.BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : ctx.getDataEntity().getDataEntityType().getProperties()) {
            Object v = ctx.getDataEntity().get(p.getName());
            values.add(v instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
        }
        return values;
    }

    /** The grid binds the entry's rows: each bind listener may rewrite them; the rows sent are recorded. */
    public void bindData(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        if (bindListeners.isEmpty()) {
            return;
        }
        List<kd.bos.entity.datamodel.RowDataEntity> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(new kd.bos.entity.datamodel.RowDataEntity(i, rows.get(i)));
        }
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this, list);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(e);
        }
        if (getView() instanceof kd.bos.mvc.form.FormView && e.getData().containsKey("rows")) {
            ((kd.bos.mvc.form.FormView) getView()).record("bindRows", getKey() + ": " + e.getData().get("rows"));
        }
    }

    /** A user's click on a cell. */
    public void cellClick(int row, String fieldKey) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, row, fieldKey);
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(hyperLinkListeners, listener);
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setCellStyle", getKey() + ": " + styles);
        }
    }

    /** A user's move to another page (0-based) of a paged grid. */
    public void changePage(int pageIndex) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("changePage", getKey() + ": " + pageIndex);
        }
    }

    /** Rows per page of a paged grid; 0 when the grid shows all rows. */
    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    @Override
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        getView().getModel().setEntryCurrentRowIndex(getKey(), rows.length == 0 ? -1 : rows[0]);
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    /** Selects the rows and puts the focus on the given row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("selectRows", getKey() + ": " + java.util.Arrays.toString(rows));
        }
    }

    /** Puts the focus on a cell; its row becomes the current row. */
    public void focusCell(int row, String fieldKey) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }

    /** A user's click on a row: it becomes the selected and current row, then entryRowClick fires. */
    public void rowClick(int row) {
        selectRows(new int[]{row});
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** A user's click on a hyperlink cell of a row: the row becomes current, then the listeners fire. */
    public void hyperLinkClick(String fieldName, int row) {
        focusCell(row, fieldName);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
