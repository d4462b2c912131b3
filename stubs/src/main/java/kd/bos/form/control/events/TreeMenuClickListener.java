/* Stand-in for the host platform: receives clicks on tree menu nodes. */
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    void treeMenuClick(TreeNodeEvent evt);

    void treeMenuDoubleClick(TreeNodeEvent evt);
}
