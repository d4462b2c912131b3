/* The common dimensions of a voucher template, each with how its value is taken. */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VchTplComAssist implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchComAssistEntryInfo> itemClassMaps = new ArrayList<>();

    public List<VchComAssistEntryInfo> getItemClassMaps() {
        return itemClassMaps;
    }

    public void setItemClassMaps(List<VchComAssistEntryInfo> itemClassMaps) {
        this.itemClassMaps = itemClassMaps;
    }

    public void addItemClass(VchComAssistEntryInfo item) {
        itemClassMaps.add(item);
    }
}
