/* Stand-in for the host platform: marks a plugin that listens to an entry grid's data binding. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface EntryGridBindDataListener extends EventListener {
}
