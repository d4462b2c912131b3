/* Stand-in for the host platform: the status field of a bill; its status items are its combo items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    /** One status of the bill: its key and its name. */
    public static class StatusItemPro {
        private final String statusKey;
        private final LocaleString statusName;

        public StatusItemPro(String statusKey, LocaleString statusName) {
            this.statusKey = statusKey;
            this.statusName = statusName;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public LocaleString getStatusName() {
            return statusName;
        }
    }

    public List<StatusItemPro> getStatusItems() {
        List<StatusItemPro> items = new ArrayList<>();
        for (ValueMapItem item : getComboItems()) {
            items.add(new StatusItemPro(item.getValue(), item.getName()));
        }
        return items;
    }
}
