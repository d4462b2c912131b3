/* Stand-in for the host platform: a container split into panels; it keeps which panels are collapsed. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<String, Boolean> collapsed = new HashMap<>();

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }

    public boolean isCollapse(String panelKey) {
        return Boolean.TRUE.equals(collapsed.get(panelKey));
    }
}
