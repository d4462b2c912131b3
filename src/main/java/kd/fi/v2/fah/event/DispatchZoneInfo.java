/*
 * The setting of one dispatch zone of a scheme: its slot index ("0" to "9"), the zone (a source
 * bill entry), how it is set ("1" by condition fields, "2" by a condition setting), whether
 * condition fields are enabled, and the condition fields.
 */
package kd.fi.v2.fah.event;

import java.io.Serializable;
import java.util.List;

public class DispatchZoneInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String index;
    private String zone;
    private String type;
    private Boolean enable = Boolean.FALSE;
    private List<DispatchFieldInfo> fieldSettings;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<DispatchFieldInfo> getFieldSettings() {
        return fieldSettings;
    }

    public void setFieldSettings(List<DispatchFieldInfo> fieldSettings) {
        this.fieldSettings = fieldSettings;
    }
}
