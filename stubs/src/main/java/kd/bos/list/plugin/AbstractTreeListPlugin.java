/* Stand-in for the host platform: the base of plugins of a list with a tree on its left; the host hands it the tree's node clicks. */
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
