/* Stand-in for the host platform: receives clicks and double clicks on grid cells. */
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
