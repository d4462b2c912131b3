/* A value configuration of a dimension in a voucher template: its fixed values. */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VchTplAgrss implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchTplAgrs> items = new ArrayList<>();

    public List<VchTplAgrs> getItems() {
        return items;
    }

    public void setItems(List<VchTplAgrs> items) {
        this.items = items;
    }
}
