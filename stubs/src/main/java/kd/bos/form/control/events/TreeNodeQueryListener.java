/* Stand-in for the host platform: asked for the children of a tree node the user expands before they were loaded. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
