/*
 * The settings of all dispatch zones of a scheme, in slot order; a zone is found by position or
 * by its slot index.
 */
package kd.fi.v2.fah.event;

import java.util.ArrayList;

public class DispatchZoneFieldSettingInfo extends ArrayList<DispatchZoneInfo> {
    private static final long serialVersionUID = 1L;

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
