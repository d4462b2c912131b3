/* Stand-in for the host platform: one function offered in the expression editors: its id, group, caption, call form and order. */
package kd.bos.entity.function;

import java.io.Serializable;

public class FunctionType implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String groupId;
    private String name;
    private String syntax;
    private int seq;

    public FunctionType() {
    }

    public FunctionType(String id, String groupId, String name, String syntax, int seq) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.syntax = syntax;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSyntax() {
        return syntax;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
