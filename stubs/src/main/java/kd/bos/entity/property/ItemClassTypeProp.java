/* Stand-in for the host platform: a field that names the base data type an item-class field refers to; the form may retarget it at runtime. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends ComboProp {
    private MainEntityType itemType;
    private List<String> baseEntityIds = new ArrayList<>();

    public MainEntityType getItemType() {
        return itemType;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
