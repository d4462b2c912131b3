/*
 * A business dimension (ai_asstacttype) as the rule forms use it: its name and the flex field
 * under which rule rows keep its value.
 */
package kd.fi.ai;

import java.io.Serializable;

public class AsstactType implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String flexName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlexName() {
        return flexName;
    }

    public void setFlexName(String flexName) {
        this.flexName = flexName;
    }
}
