/*
 * One org that a mapping type (or a dispatch scheme) applies to: the org's id, number and name,
 * a description, the org type ("10" for the creating org) and whether the org keeps its own,
 * custom data.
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
    private Boolean custom = Boolean.FALSE;

    public MappingValueTypeOrg(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public MappingValueTypeOrg(Long id, String number, String name, String description, String orgtype, Boolean custom) {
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

    public String getDescription() {
        return description;
    }

    public String getOrgtype() {
        return orgtype;
    }

    public Boolean isCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }
}
