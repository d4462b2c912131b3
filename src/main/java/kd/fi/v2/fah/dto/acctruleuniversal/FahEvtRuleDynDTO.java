/*
 * The number and multi-language name of one event rule, with its id, as the event rule number and
 * name dialog returns them to an accounting rule page and as that page caches them by node id.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class FahEvtRuleDynDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private OrmLocaleValue name;
    private Boolean enable;

    public FahEvtRuleDynDTO() {
    }

    /** The node of an event rule record (fah_evt_gen_rule): its id, number, name and whether it is enabled. */
    public FahEvtRuleDynDTO(DynamicObject eventRule) {
        this.id = eventRule.getLong("id");
        this.number = eventRule.getString("number");
        ILocaleString localeName = eventRule.getLocaleString("name");
        this.name = new OrmLocaleValue();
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

    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }

    /** Whether the event rule is enabled; false when nothing says so. */
    @JSONField(serialize = false)
    public boolean isEnable() {
        return Boolean.TRUE.equals(enable);
    }

    /** The enabled flag as held, null when nothing says so (then left out of the JSON). */
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
