/*
 * An org that a value mapping type (or dispatch scheme) applies to: the org's id, number and name,
 * the description kept for it, its org type, and whether it holds mapping data of its own (custom).
 */
package kd.fi.v2.fah.models;

import java.io.Serializable;

public class MappingValueTypeOrg implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String description;
    private String orgtype;
    private boolean custom;

    public MappingValueTypeOrg(Long id, String number, String name, String description, String orgtype, boolean custom) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.orgtype = orgtype;
        this.custom = custom;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOrgtype() {
        return orgtype;
    }

    public boolean isCustom() {
        return custom;
    }
}
