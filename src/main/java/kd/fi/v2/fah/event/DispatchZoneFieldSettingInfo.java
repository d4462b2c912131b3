/* The field settings of every zone of an event dispatch scheme, stored as JSON in its ffieldsetting. */
package kd.fi.v2.fah.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DispatchZoneFieldSettingInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<DispatchZoneInfo> zones = new ArrayList<>();

    public void add(DispatchZoneInfo zone) {
        zones.add(zone);
    }

    public List<DispatchZoneInfo> getZones() {
        return zones;
    }

    public void setZones(List<DispatchZoneInfo> zones) {
        this.zones = zones;
    }
}
