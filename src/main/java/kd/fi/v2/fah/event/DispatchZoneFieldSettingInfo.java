/*
 * The settings of all dispatch zones of a scheme, in slot order; a zone is found by position or
 * by its slot index, and a zone added for an index that is already held replaces it.
 */
package kd.fi.v2.fah.event;

import java.util.ArrayList;

public class DispatchZoneFieldSettingInfo extends ArrayList<DispatchZoneInfo> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(DispatchZoneInfo zone) {
        for (int i = 0; i < size(); i++) {
            if (zone.getIndex() != null && zone.getIndex().equals(get(i).getIndex())) {
                set(i, zone);
                return true;
            }
        }
        return super.add(zone);
    }

    /** The zone whose slot index is the given one, or null. */
    public DispatchZoneInfo get(String index) {
        for (DispatchZoneInfo zone : this) {
            if (index != null && index.equals(zone.getIndex())) {
                return zone;
            }
        }
        return null;
    }
}
