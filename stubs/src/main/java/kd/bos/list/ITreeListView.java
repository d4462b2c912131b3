/* Stand-in for the host platform: a list view with a grouping tree beside the list. */
package kd.bos.list;

import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView extends IListView {
    TreeListModel getTreeModel();
}
