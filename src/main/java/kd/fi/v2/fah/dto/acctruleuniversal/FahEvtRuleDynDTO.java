/*
 * The number and multi-language name of one event rule, with its id, as the event rule number and
 * name dialog returns them to an accounting rule page and as that page caches them by node id.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class FahEvtRuleDynDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private OrmLocaleValue name;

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

    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }
}
