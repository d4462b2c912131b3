/* Stand-in for the host platform: loads the children of a tree node when the user opens it. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
