/* Stand-in for the host platform: listens to removals from an F7 selection list. */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
