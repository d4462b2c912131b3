/* One zone of an event dispatch scheme: its position, name, whether it is enabled, and its field settings. */
package kd.fi.v2.fah.event;

import java.io.Serializable;
import java.util.List;

public class DispatchZoneInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String index;
    private String zone;
    private Boolean enable;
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
