/* Stand-in for the host platform: receives BeforeFilterF7SelectEvent of a list's filter panel. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
