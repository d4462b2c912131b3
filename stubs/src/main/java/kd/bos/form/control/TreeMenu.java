/* Stand-in for the host platform: a navigation tree menu; it keeps its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    /** A user's click on a menu node. */
    public void menuClick(String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, null, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(listeners)) {
            l.treeMenuClick(evt);
        }
    }
}
