/* Stand-in for the host platform: a group of functions offered in the expression editors. */
package kd.bos.entity.function;

import java.io.Serializable;

public class FunctionGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private int seq;
    private boolean visible = true;

    public FunctionGroup() {
    }

    public FunctionGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The group's place in the editors' function tree. */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
