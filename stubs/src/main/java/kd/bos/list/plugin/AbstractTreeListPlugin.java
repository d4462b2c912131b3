/*
 * Stand-in for the host platform: the base of tree list plugins: the grouping tree's model, its
 * node refresh and node clicks. A list without a grouping tree may fill "treeview" itself: a click
 * on one of its nodes (or a search in "searchap") reaches the plugin, and a node click loads the
 * rows again after asking setFilter anew.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** The tree list view, or null when the list has no grouping tree. */
    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public TreeListModel getTreeModel() {
        return getTreeListView() == null ? null : getTreeListView().getTreeModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getTreeListView() == null) {
            TreeView tree = getControl("treeview");
            tree.addTreeNodeClickListener(this);
            Search search = getControl("searchap");
            search.addEnterListener(this);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        if (getTreeListView() == null && getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).reload();
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
