/*
 * An event rule as a node of the universal rule form's tree: its id, number, name in every
 * language and whether it is enabled.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class FahEvtRuleDynDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private LocaleString name;
    private boolean enable;

    public FahEvtRuleDynDTO() {
    }

    /** The node of an event rule record (fah_evt_gen_rule). */
    public FahEvtRuleDynDTO(DynamicObject eventRule) {
        this.id = eventRule.getLong("id");
        this.number = eventRule.getString("number");
        ILocaleString localeName = eventRule.getLocaleString("name");
        this.name = new LocaleString();
        if (localeName instanceof LocaleString) {
            this.name.putAll((LocaleString) localeName);
        } else if (localeName != null) {
            this.name.setLocaleValue(localeName.getLocaleValue());
        }
        this.enable = eventRule.getBoolean("enable");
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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = Boolean.TRUE.equals(enable);
    }
}
