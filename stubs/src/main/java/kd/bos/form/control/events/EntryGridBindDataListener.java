/* Stand-in for the host platform: told when an entry grid binds its rows; a listener that does not override it ignores the binding. */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
