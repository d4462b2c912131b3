/* Stand-in for the host platform: listens to row clicks of a bill list. */
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
        // the host's listeners may leave a row click unhandled
    }
}
