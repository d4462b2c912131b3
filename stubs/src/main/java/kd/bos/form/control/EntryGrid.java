/* Stand-in for the host platform: the grid of an entry; it keeps its selected rows and row click and hyperlink listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageRow;
    private final java.util.Map<String, java.util.Map<String, Object>> columnProperties = new java.util.HashMap<>();
    private final java.util.Map<String, kd.bos.entity.report.CellStyle> cellStyles = new java.util.HashMap<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Rows per page of a paged grid; 0 when the grid shows all rows. */
    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** Sets a property (such as "tips") of a column. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new java.util.HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String fieldKey, String property) {
        java.util.Map<String, Object> props = columnProperties.get(fieldKey);
        return props == null ? null : props.get(property);
    }

    /** Colours cells; a cell keeps the last style given for it. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle style : styles) {
            cellStyles.put(style.getFieldKey() + "#" + style.getRow(), style);
        }
    }

    public kd.bos.entity.report.CellStyle getCellStyle(String fieldKey, int row) {
        return cellStyles.get(fieldKey + "#" + row);
    }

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

    /** A user's click on a row: it becomes the selected and current row, then entryRowClick fires. */
    public void rowClick(int row) {
        selectRows(new int[]{row});
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** A user's click on a hyperlink cell of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
