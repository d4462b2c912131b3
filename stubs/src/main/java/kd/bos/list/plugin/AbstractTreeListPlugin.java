/* Stand-in for the host platform: the base of tree list plugins: the grouping tree's model, its node refresh, the clicks on its nodes (after which the list reloads) and its search box. */
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    /** The host hands the plugin the clicks on the list's tree. */
    @Override
    public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    /** Fired when Enter is pressed in the tree's search box ("searchap"). */
    @Override
    public void search(SearchEnterEvent e) {
    }

    /** The tree list view, or null when the list has no grouping tree. */
    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public TreeListModel getTreeModel() {
        return getTreeListView() == null ? null : getTreeListView().getTreeModel();
    }
}
