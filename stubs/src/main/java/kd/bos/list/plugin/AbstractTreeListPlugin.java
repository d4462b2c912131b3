/*
 * Stand-in for the host platform: the base of list plugins whose list has a tree on its left
 * ("treeview") with a search box ("searchap"). A click on a node refreshes the list, which fires
 * setFilter again, so the plugin can filter the rows by the node.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("treeview");
        tree.addTreeNodeClickListener(this);
        Search search = getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).reload();
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
