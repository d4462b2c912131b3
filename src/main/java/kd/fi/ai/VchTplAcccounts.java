/*
 * The account set of a voucher template's conditional account source: its accounts.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VchTplAcccounts implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<VchTplAccount> items = new ArrayList<>();

    public List<VchTplAccount> getItems() {
        return items;
    }

    public void setItems(List<VchTplAccount> items) {
        this.items = items;
    }
}
