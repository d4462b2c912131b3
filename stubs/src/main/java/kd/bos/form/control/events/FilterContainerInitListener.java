/* Stand-in for the host platform: receives the set-up of a list's filter panel. */
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
