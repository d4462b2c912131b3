/*
 * Stand-in for the host platform: the base of list plugins for a list with a tree on its left
 * ("treeview"). The list view hands clicks on tree nodes to treeNodeClick and then reloads the
 * list, so setFilter can narrow it to the node.
 */
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    /** Fired when a filter panel column sets its filter. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** Fired when the filter panel is set up. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }
}
