/* Stand-in for the host platform: the base of grid controls: row click listeners and the selection state the client reports. */
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    /** The grid's state as the client reports it. */
    public class EntryState {
        public int[] getSelectedRows() {
            return getSelectRows();
        }
    }

    public abstract void addRowClickListener(RowClickEventListener listener);

    public abstract int[] getSelectRows();

    public EntryState getEntryState() {
        return new EntryState();
    }
}
