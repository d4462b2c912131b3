/* Stand-in for the host platform: receives the opening of a base data F7 lookup. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
