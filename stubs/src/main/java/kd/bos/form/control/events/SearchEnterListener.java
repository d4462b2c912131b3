/* Stand-in for the host platform: receives Enter pressed in a search box. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
