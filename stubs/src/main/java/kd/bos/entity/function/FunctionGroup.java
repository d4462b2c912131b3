/* Stand-in for the host platform: a group of functions offered in the expression editors. */
package kd.bos.entity.function;

import java.io.Serializable;

public class FunctionGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;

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
}
