/*
 * The field settings of every zone of an event dispatch scheme, stored as JSON in its
 * ffieldsetting: the zones in slot order. A zone is found by position or by its slot index, and a
 * zone added for an index that is already held replaces it.
 */
package kd.fi.v2.fah.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class DispatchZoneFieldSettingInfo implements Serializable, Iterable<DispatchZoneInfo> {
    private static final long serialVersionUID = 1L;
    private List<DispatchZoneInfo> zones = new ArrayList<>();

    public void add(DispatchZoneInfo zone) {
        for (int i = 0; i < zones.size(); i++) {
            if (zone.getIndex() != null && zone.getIndex().equals(zones.get(i).getIndex())) {
                zones.set(i, zone);
                return;
            }
        }
        zones.add(zone);
    }

    public List<DispatchZoneInfo> getZones() {
        return zones;
    }

    public void setZones(List<DispatchZoneInfo> zones) {
        this.zones = zones;
    }

    /** The zone in this position. */
    public DispatchZoneInfo get(int position) {
        return zones.get(position);
    }

    /** The zone whose slot index is the given one, or null. */
    public DispatchZoneInfo get(String index) {
        for (DispatchZoneInfo zone : zones) {
            if (index != null && index.equals(zone.getIndex())) {
                return zone;
            }
        }
        return null;
    }

    public int size() {
        return zones.size();
    }

    @JSONField(serialize = false)
    public boolean isEmpty() {
        return zones.isEmpty();
    }

    @Override
    public Iterator<DispatchZoneInfo> iterator() {
        return zones.iterator();
    }
}
