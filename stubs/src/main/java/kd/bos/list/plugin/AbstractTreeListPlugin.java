/* Stand-in for the host platform: the base of tree list plugins: the grouping tree's model, its node refresh and the clicks on its nodes, after which the list reloads. */
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** The tree list view, or null when the list has no grouping tree. */
    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public TreeListModel getTreeModel() {
        return getTreeListView() == null ? null : getTreeListView().getTreeModel();
    }
}
