/* Stand-in for the host platform: receives tab selections of a tab control. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
