/* Stand-in for the host platform: the base of grid controls: row click listeners and the selection state the client reports. */
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    private String focusField;

    /** The grid's state as the client reports it. */
    public class EntryState {
        public int[] getSelectedRows() {
            return getSelectRows();
        }

        /** The row with the focus: the model's current row of the grid. */
        public int getFocusRow() {
            return getView().getModel().getEntryCurrentRowIndex(getKey());
        }

        /** The column of the focused cell. */
        public String getFocusField() {
            return focusField;
        }
    }

    /** The user puts the focus on a cell of this column. */
    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }

    public abstract void addRowClickListener(RowClickEventListener listener);

    public abstract int[] getSelectRows();

    public EntryState getEntryState() {
        return new EntryState();
    }
}
