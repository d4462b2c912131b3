/*
 * A constant entered for a condition or a value setting: its value as text and, for a value
 * picked from a list (base data, assistant data), the name shown for it.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

public class ConstantValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
