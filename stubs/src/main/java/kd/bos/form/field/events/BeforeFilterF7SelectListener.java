/* Stand-in for the host platform: receives the opening of an F7 of a filter panel column. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
