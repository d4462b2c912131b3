/* Stand-in for the host platform: a navigation tree menu; it keeps its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        addListener(listeners, listener);
    }
}
