/* Stand-in for the host platform: receives BeforeQuickAddNewEvent of a base data field. */
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
