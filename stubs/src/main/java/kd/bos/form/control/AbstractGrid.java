/* Stand-in for the host platform: the base of grid controls: row click listeners and the selection state the client reports. */
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    /** The grid's state as the client reports it: selected rows, how it shows its rows, the focused field. */
    public class EntryState {
        private EntryViewType entryViewType = EntryViewType.ListView;
        private String focusField;

        public int[] getSelectedRows() {
            return getSelectRows();
        }

        public EntryViewType getEntryViewType() {
            return entryViewType;
        }

        public void setEntryViewType(EntryViewType entryViewType) {
            this.entryViewType = entryViewType;
        }

        public String getFocusField() {
            return focusField;
        }

        /** The row with the focus: the model's current row of the grid. */
        public int getFocusRow() {
            return getView().getModel().getEntryCurrentRowIndex(getKey());
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }
    }

    public abstract void addRowClickListener(RowClickEventListener listener);

    public abstract int[] getSelectRows();

    public EntryState getEntryState() {
        return entryState;
    }
}
